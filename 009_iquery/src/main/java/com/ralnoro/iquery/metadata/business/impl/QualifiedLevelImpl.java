package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * <p>
 * QualifiedLevelImpl.java
 * <p>
 * This class represents a physical Level reference qualified by qualifying hierarchy in
 * <code>BusinessModelImpl</code>.
 *
 * <p>
 * The <code>QualifiedLevelImpl.ELEMENT_QUALIFIED_LEVEL</code> is used
 * when <code>write()</code> and <code>read()</code> are called.
 */
public class QualifiedLevelImpl extends AbstractBusinessModelItem implements QualifiedLevel {
  /** This element will be the parent of the hierarchy and level elements. */
  public static final String ELEMENT_QUALIFIED_LEVEL = "QualifiedLevel";

  /** This element represents a reference to a qualified level. */
  public static final String ELEMENT_QUALIFIED_LEVEL_USE = "QualifiedLevelUse";

  /**
   * Never null after construction. It supplies the cube name and qualifies the level.
   */
  private OMAHierarchy hierarchy;

  /**
   * Never null after construction. Most getters pass through to it.
   */
  private OMALevel level;

  /**
   * Listeners are per instance. clone() and read() start with an empty list.
   */
  private List listeners = new ArrayList();


  /**
   * Constructor
   */
  public QualifiedLevelImpl(
    OMAHierarchy hierarchy,
    OMALevel level) {
    // The hierarchy and level are both required. Either one missing fails construction at once.
    if (hierarchy == null) {
      throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource ("QualifiedLevelImplHierarchyRequired.txt"));
    }
    if (level == null) {
      throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource ("QualifiedLevelImplLevelRequired.txt"));
    }

    this.hierarchy = hierarchy;
    this.level = level;
  }

  /**
   * @see QualifiedLevel#getOwningHierarchy()
   */
  public Hierarchy getOwningHierarchy() throws MetadataException {
    return hierarchy;
  }

  /**
   * @see QualifiedLevel#getLevelName()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getLevelName()
   */
  public String getLevelName() throws MetadataException {
    return level.getLevelName();
  }

  /**
   * @see QualifiedLevel#getLevelUniqueName()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getLevelUniqueName()
   */
  public String getLevelUniqueName() throws MetadataException {
    return level.getLevelUniqueName();
  }

  /**
   * @see QualifiedLevel#getLevelCaption()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getLevelCaption()
   */
  public String getLevelCaption() throws MetadataException {
    return level.getLevelCaption();
  }

  /**
   * @see QualifiedLevel#getMembers()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getMembers()
   */
  public List getMembers() throws MetadataException {
    return level.getMembers();
  }

  /**
   * @see QualifiedLevel#getLevelNumber()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getLevelNumber()
   */
  public int getLevelNumber() throws MetadataException {
    return level.getLevelNumber();
  }

  /**
   * @see QualifiedLevel#getSasFormat()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getSasFormat()
   */
  public String getSasFormat() throws MetadataException {
    return level.getSasFormat();
  }

  /**
   * @see LogicalItem#isUnresolved()
   */
  public boolean isUnresolved() {
    return false;
  }

  /**
   * @see AbstractBusinessModelItem#writeExternalReference(Element el, BusinessModelResourceList xrlist)
   */
  public Element writeExternalReference(Element el, BusinessModelResourceList xrlist) throws MetadataException {
    // Always throws. Qualified levels are written only through write() and writeUse().
    throw new RuntimeException(IQMetadataResourceBundle.getStringResource ("QualifiedLevelImplIllegalMethodCall.txt"));
  }

  /**
   * @see AbstractBusinessModelItem#write(Element el, BusinessModelResourceList xrlist)
   */
  public Element write(Element el, BusinessModelResourceList xrlist) throws MetadataException {
    // Relies on writeUse having added this object to the list, so the label matches the one
    // written there.
    Element answer = IQObjectConvenience.newSubelement(el, ELEMENT_QUALIFIED_LEVEL);

    // The important attribute of this item is its external reference attribute, which
    // will show up as an attribute of ELEMENT_QUALIFIED_LEVEL.
    //
    IQObjectConvenience.setAttr(answer, "prid", "XR" + xrlist.indexOf(this));

    // Write the parents (the hierarchy and level) as subelements of this object.
    //
    hierarchy.writeUse(answer, xrlist);
    // The hierarchy is written before the level. read() identifies each subelement by its resolved
    // type, not by its position.
    level.writeUse(answer, xrlist);

    return answer;
  }

  public Element writeUse(Element element, BusinessModelResourceList xrlist) throws MetadataException {
    Element answer = IQObjectConvenience.newSubelement(element, ELEMENT_QUALIFIED_LEVEL_USE);

    // The list position becomes the reference label; for example, index 0 gives "XR0".
    int n = xrlist.add(this);

    IQObjectConvenience.setAttr(answer, "prid", "XR" + n);
    return answer;
  }

  /**
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#read(Element, Map, BusinessModelImpl)
   */
  public static QualifiedLevelImpl read(
    Element el,
    Map xrlist,
    BusinessModelImpl busmodImpl)
    throws MetadataException {
    // External reference label (internal to B.M., that is...)
    // that this QualifiedLevel will have.
    //
    String prid = DOMUtilities.getAttr(el, "prid");

    // Get the references to the hierarchy and level.
    //
    List dsel = DOMUtilities.getSubelements(el);
    OMALevel level = null;
    OMAHierarchy hier = null;

    // Every subelement is resolved. Elements that are neither a level nor a hierarchy are ignored,
    // and a later one of the same type replaces an earlier one.
    for (Iterator i = dsel.iterator(); i.hasNext();) {
      Element qRefEl = (Element) i.next();

      BusinessModelResource refItem = busmodImpl.readBusinessModelResourceUse(qRefEl, xrlist);

      if (refItem instanceof OMALevel) {
        level = (OMALevel) refItem;
      } else if (refItem instanceof OMAHierarchy) {
        hier = (OMAHierarchy) refItem;
      }
    }

    // Did somebody create this already and stick it into the hierarchy?
    //
    QualifiedLevelImpl qualifiedLevel = hier.getQualifiedLevel(level);
    // Reuses the hierarchy's existing instance, so each hierarchy and level pair maps to one
    // object.
    if (qualifiedLevel == null) {
      qualifiedLevel = hier.newQualifiedLevel(level);
    }

    // Registers the object under its prid so that later QualifiedLevelUse references resolve to
    // this same instance.
    xrlist.put(prid, qualifiedLevel);

    return qualifiedLevel;
  }

  /**
   * @see OMALevel#getLevel
   */
  public Level getLevel() {
    // Returns the wrapped level, not this qualified wrapper.
    return level;
  }

  /**
   * Always returns a new empty list.
   *
   * @see AbstractBusinessModelItem#getResources(Class, int)
   */
  public List getResources(Class clazz, int useDefn) {
    // A new list on every call, so callers may modify it.
    return new ArrayList();
  }

  /**
   * Returns an empty list since QualifiedLevel does not REFER to any other object, it is referenced by objects
   *
   * @see com.ralnoro.iquery.metadata.business.ReferenceReplacementHandler#getDirectlyReferencedItems()
   */
  public List getDirectlyReferencedItems() {
      return IQObjectConvenience.newList();
  }

  /**
   * Replaces simple references by delegating to the four-argument form with listener notification enabled.
   * 
   * @see #replaceResource (BusinessModelResource, BusinessModelResource, BusinessModel, boolean) 
   * 
   * @param oldres the previous resource reference
   * @param newres the new resource reference
   * @param mechanism A collection of tools that assist resolving a resource
   */
  public void replaceResource(BusinessModelResource oldres, BusinessModelResource newres, BusinessModel mechanism) throws MetadataException {
    // Because the four-argument form is empty, this call never changes anything or notifies
    // listeners.
    replaceResource (oldres, newres, mechanism, true);
  }

  /**
   * Overrides the {@link com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)}
   * method; the replacement is a noop for a qualified level.
   *
   * @param oldres the previous resource reference
   * @param newres the new resource reference
   * @param mechanism A collection of tools that assist resolving a resource
   * @param notifyListeners whether listeners would be notified of the change (unused here)
   */
  public void replaceResource (BusinessModelResource oldres,
                               BusinessModelResource newres,
                               BusinessModel mechanism,
                               boolean notifyListeners)
          throws MetadataException {
  }


  //
  // Methods of OMALevel:
  // Some just pass through (keeping hierarchy for ourself).
  //

  public String getDimensionName() throws MetadataException {
    // These calls pass through to the level; only the cube name comes from the hierarchy.
    return level.getDimensionName();
  }

  public boolean isInMeasureDimension() throws MetadataException {
    return level.isInMeasureDimension();
  }

  public Dimension getOwningDimension() throws MetadataException {
    return level.getOwningDimension();
  }

  /**
   * @see com.ralnoro.iquery.metadata.physical.oma.OMALevel#getCubeName()
   * @see com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy#getCubeName()
   */
  public String getCubeName() throws MetadataException {
    // Taken from the qualifying hierarchy rather than from the level.
    return hierarchy.getCubeName();
  }

  public String getUniqueName() throws MetadataException {
    return level.getUniqueName();
  }

  public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
    return level.getUniqueNameWithHierarchyAllMember();
  }

  /**
   * @see LogicalItem#getLabel()
   */
  public String getLabel() {
    // The label, and so toString() and the identity string, come from the wrapped level.
    return level.getLabel();
  }

  /**
   * toString() for dump is simply the label of the underlying level.
   */
  public String toString() {
    return getLabel();
  }

  public String getIdentityString() {
    return IQMetadataResourceBundle.getMessageString(
      "IdentityStringThreeArgs.fmt.txt",
      new String[] {
        ELEMENT_QUALIFIED_LEVEL,
        getLabel(),
        "-" });
  }

  /**
   * @see LogicalItem#getDescription()
   */
  public String getDescription() {
    return level.getDescription();
  }

  /**
   * Implements/overrides method in <code>ExpressionReferencer</code> to return type of the underlying level
   */
  public int getExpressionType() {
    return level.getExpressionType();
  }

  /**
   * A QualifiedLevel is only usable if the hierarchy is usable and the underlying level is usable.
   */
  public boolean isUsableInQuery() {
    // Usable exactly when getReasonsUnusable() finds nothing.
    return getReasonsUnusable().size() == 0;
  }

  /**
   * @see LogicalItem#getReasonsUnusable()
   */
  public List getReasonsUnusable() {
    // Hierarchy reasons are listed first, then level reasons. A missing part adds a reason of its
    // own.
    List answer = new ArrayList();

    if (hierarchy != null) {
      answer.addAll(hierarchy.getReasonsUnusable());
    } else {
      answer.add(
        new Reason(
          this,
          2,
          52,
          "QualifiedLevelImpl.NoHierarchyDefinedForQualifiedLevel.fmt.txt",
          new String[] { this.getIdentityString()}));
    }

    if (level != null) {
      answer.addAll(level.getReasonsUnusable());
    } else {
      answer.add(
        new Reason(
          this,
          2,
          53,
          "QualifiedLevelImpl.NoLevelDefinedForQualifiedLevel.fmt.txt",
          new String[] { this.getIdentityString()}));
    }

    return answer;
  }

  /**
   * @see Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    // The copy shares the same hierarchy and level references, so it is equal to this object. It
    // has no listeners.
    QualifiedLevelImpl copy = new QualifiedLevelImpl(hierarchy, level);
    return copy;
  }

  /**
   * LogicalItem.equals()
   */
  public boolean equals(Object o) {
    boolean answer = false;

    if (o instanceof QualifiedLevelImpl) {
      QualifiedLevelImpl qc = (QualifiedLevelImpl) o;
      // Both the hierarchy and the level must be equal. hashCode uses the same two fields.
      if (qc.hierarchy.equals(hierarchy) && qc.level.equals(level)) {
        answer = true;
      }
    }

    return answer;
  }

  /**
   * @see LogicalItem#hashCode()
   */
  public int hashCode() {
    // For example, a level hash of 4 and a hierarchy hash of 1 give ((133 + 4) * 7) + 1 = 960.
    // Large values wrap as int arithmetic.
    return (((19 * 7) + level.hashCode()) * 7) + hierarchy.hashCode();
  }

  /**
   * Adds a property change listener which can consume and react if our content changes.
   */
  public void addListener(PropertyChangeListener plistener) {
    Utils.addListener(listeners, plistener);
  }

  /**
   * Removes a property change listener from this object.
   */
  public void removeListener(PropertyChangeListener plistener) {
    Utils.removeListener(listeners, plistener);
  }

  /**
   * @see BusinessModelResourceReferencer#getListeners()
   */
  public List getListeners() {
    // Returns a copy, so callers cannot change the registered listeners.
    return new ArrayList(listeners);
  }

  /**
   * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Any incoming change is re-fired to this object's listeners as a definition change, with null
    // old and new values.
    Utils.fireChangeEvent(listeners, this, BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, null, null);
  }

}
