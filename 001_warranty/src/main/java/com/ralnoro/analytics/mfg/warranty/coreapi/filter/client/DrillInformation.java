package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * What a subsetting selection drilled into at one drill level: the attributes
 * (DrillInformationAttribute) of each drill index. The attribute list can be condensed for
 * display (pseudo attributes, removal of reporting variables, merging, By variable
 * optimisation) and turned into one table of drill indices by attribute labels.
 */
public class DrillInformation implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _sufId;
	private final int _drillLevel;
	private final String _drillIndex;
	private List _attributes;
	private DrillType _drillType;
	private TableModel _tableModel;

	/**
	 * @param attributeLabels labels in display order, or null to take them from the attributes
	 * @param tableModel a ready table of the level, or null
	 */
	public DrillInformation(ID sufId, int drillLevel, String drillIndex, List attributes, List attributeLabels,
		TableModel tableModel) {
		_sufId = sufId;
		_drillLevel = drillLevel;
		_drillIndex = drillIndex;
		_attributes = attributes == null ? new ArrayList() : new ArrayList(attributes);
		if (attributeLabels != null) {
			sortByLabels(attributeLabels);
		}
		_tableModel = tableModel;
	}

	public ID getSufId() {
		return _sufId;
	}

	public int getDrillLevel() {
		return _drillLevel;
	}

	public DrillType getDrillType() {
		return _drillType;
	}

	public void setDrillType(DrillType drillType) {
		_drillType = drillType;
	}

	/** The distinct drill indices (String) of the attributes, in order. */
	public List getDrillIndices() {
		LinkedHashSet indices = new LinkedHashSet();
		for (Iterator it = _attributes.iterator(); it.hasNext();) {
			indices.add(((DrillInformationAttribute) it.next()).getDrillIndex());
		}
		if (indices.isEmpty() && _drillIndex != null) {
			indices.add(_drillIndex);
		}
		return new ArrayList(indices);
	}

	/** The distinct attribute labels (String), in order. */
	public List getAttributeLabels() {
		LinkedHashSet labels = new LinkedHashSet();
		for (Iterator it = _attributes.iterator(); it.hasNext();) {
			labels.add(((DrillInformationAttribute) it.next()).getLabel());
		}
		return new ArrayList(labels);
	}

	/**
	 * The attribute with the label at the drill index, or the attribute of that label that also
	 * covers the index; an attribute with an empty value string when the index has none.
	 */
	public DrillInformationAttribute getDrillInformationAttribute(String drillIndex, String label) {
		DrillInformationAttribute covering = null;
		for (Iterator it = _attributes.iterator(); it.hasNext();) {
			DrillInformationAttribute a = (DrillInformationAttribute) it.next();
			if (same(label, a.getLabel())) {
				if (same(drillIndex, a.getDrillIndex())) {
					return a;
				}
				if (covering == null && (a.isMerged() || a.getCopiedDrillIndices().contains(drillIndex))) {
					covering = a;
				}
			}
		}
		if (covering != null) {
			return covering;
		}
		return new DrillInformationAttribute(DrillInformationAttributeIdParts.createDrillInformationAttributeId(_sufId,
			Integer.valueOf(_drillLevel), drillIndex, label), label, "", drillIndex, false, false);
	}

	/** Adds an attribute that only labels the level (for example "Text Analysis"), ahead of the others. */
	public void addPseudoAttribute(DrillInformationAttribute attribute) {
		int pos = 0;
		while (pos < _attributes.size() && ((DrillInformationAttribute) _attributes.get(pos)).isPseudo()) {
			pos++;
		}
		_attributes.add(pos, attribute);
	}

	public boolean hasSingleAttributeLabel() {
		return getAttributeLabels().size() == 1;
	}

	public boolean isOfTypeByOrMultiByAndHasTwoAttributes() {
		return DrillType.BY.equals(_drillType) && getAttributeLabels().size() == 2;
	}

	public boolean isOfTypeIndexOrMultiIndexAndHasTwoAttributes() {
		return DrillType.INDEX.equals(_drillType) && getAttributeLabels().size() == 2;
	}

	public boolean isOfTypeIndexOrMultiIndexAndHasMoreThanTwoAttributes() {
		return DrillType.INDEX.equals(_drillType) && getAttributeLabels().size() > 2;
	}

	/**
	 * Of a By drill's two attributes the first is the By variable and the second the reporting
	 * variable; drops the reporting variable's attributes.
	 */
	public void removeReportingVariableAttributes() {
		List labels = getAttributeLabels();
		if (labels.size() == 2) {
			removeLabel((String) labels.get(1));
		}
	}

	/**
	 * Replaces the attributes of the single label by one merged attribute at the first drill
	 * index: its value string joins the distinct values of all indices, and it stands for every
	 * index of the level.
	 */
	public void mergeDrillInformationAttributes() {
		if (_attributes.size() < 2) {
			return;
		}
		DrillInformationAttribute merged = combine(_attributes);
		merged.setMerged(true);
		_attributes = new ArrayList();
		_attributes.add(merged);
	}

	/**
	 * When the By variable (the first of an Index drill's two attributes) has the same value
	 * string at every drill index, keeps it once, at the first index, with the other indices as
	 * copied drill indices.
	 */
	public void optimizeOnByVariableAttributes() {
		List labels = getAttributeLabels();
		if (labels.isEmpty()) {
			return;
		}
		String byLabel = (String) labels.get(0);
		List byAttrs = new ArrayList();
		for (Iterator it = _attributes.iterator(); it.hasNext();) {
			DrillInformationAttribute a = (DrillInformationAttribute) it.next();
			if (same(byLabel, a.getLabel())) {
				byAttrs.add(a);
			}
		}
		if (byAttrs.size() < 2) {
			return;
		}
		String value = ((DrillInformationAttribute) byAttrs.get(0)).getCurrentValueString();
		for (Iterator it = byAttrs.iterator(); it.hasNext();) {
			if (!same(value, ((DrillInformationAttribute) it.next()).getCurrentValueString())) {
				return;
			}
		}
		DrillInformationAttribute kept = (DrillInformationAttribute) byAttrs.get(0);
		for (int i = 1; i < byAttrs.size(); i++) {
			DrillInformationAttribute a = (DrillInformationAttribute) byAttrs.get(i);
			kept.getCopiedDrillIndices().add(a.getDrillIndex());
			_attributes.remove(a);
		}
	}

	/** Builds one table: a row per drill index, a column per attribute label. */
	public void createTableModel() {
		List labels = getAttributeLabels();
		List indices = getDrillIndices();
		Vector rows = new Vector();
		for (Iterator it = indices.iterator(); it.hasNext();) {
			String index = (String) it.next();
			Vector row = new Vector();
			for (Iterator lt = labels.iterator(); lt.hasNext();) {
				row.add(getDrillInformationAttribute(index, (String) lt.next()).getCurrentValueString());
			}
			rows.add(row);
		}
		_tableModel = new DefaultTableModel(rows, new Vector(labels));
	}

	public boolean hasTableModel() {
		return _tableModel != null;
	}

	public TableModel getTableModel() {
		return _tableModel;
	}

	private DrillInformationAttribute combine(List attrs) {
		DrillInformationAttribute first = (DrillInformationAttribute) attrs.get(0);
		LinkedHashSet values = new LinkedHashSet();
		boolean preview = false;
		for (Iterator it = attrs.iterator(); it.hasNext();) {
			DrillInformationAttribute a = (DrillInformationAttribute) it.next();
			if (a.getCurrentValueString() != null && a.getCurrentValueString().length() > 0) {
				values.add(a.getCurrentValueString());
			}
			preview |= a.isPreviewValueString();
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator it = values.iterator(); it.hasNext();) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(it.next());
		}
		DrillInformationAttribute c = new DrillInformationAttribute(first.getId(), first.getLabel(), sb.toString(),
			first.getDrillIndex(), preview, first.isPseudo());
		for (int i = 1; i < attrs.size(); i++) {
			String idx = ((DrillInformationAttribute) attrs.get(i)).getDrillIndex();
			if (!same(idx, first.getDrillIndex()) && !c.getCopiedDrillIndices().contains(idx)) {
				c.getCopiedDrillIndices().add(idx);
			}
		}
		return c;
	}

	private void removeLabel(String label) {
		for (Iterator it = _attributes.iterator(); it.hasNext();) {
			if (same(label, ((DrillInformationAttribute) it.next()).getLabel())) {
				it.remove();
			}
		}
	}

	private void sortByLabels(List labels) {
		List sorted = new ArrayList(_attributes.size());
		for (Iterator lt = labels.iterator(); lt.hasNext();) {
			Object label = lt.next();
			for (Iterator it = _attributes.iterator(); it.hasNext();) {
				DrillInformationAttribute a = (DrillInformationAttribute) it.next();
				if (same(label, a.getLabel())) {
					sorted.add(a);
					it.remove();
				}
			}
		}
		sorted.addAll(_attributes);
		_attributes = sorted;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
