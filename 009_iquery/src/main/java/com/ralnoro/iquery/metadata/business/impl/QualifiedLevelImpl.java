package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * QualifiedLevelImpl.java
 * <p>
 * This class represents a physical Level reference qualified by qualifying hierarchy in
 * <code>BusinessModelImpl</code>.
 *
 * <p>
 * The <code>QualifiedLevelImpl.ELEMENT_QUALIFIED_LEVEL</code> is used
 * when the item is written and read.
 */
public class QualifiedLevelImpl extends AbstractModelItem implements QualifiedLevel {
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
   * @see OMALevel#getLevel
   */
  public Level getLevel() {
    // Returns the wrapped level, not this qualified wrapper.
    return level;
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
        level != null ? getLabel() : "-",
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
   * @see AbstractModelItem#accumulateReasonsItemItselfIsUnusable(List)
   */
  @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> answer) {
    // Hierarchy reasons are listed first, then level reasons. A missing part adds a reason of its
    // own.
    super.accumulateReasonsItemItselfIsUnusable(answer);

    if (hierarchy != null) {
      answer.addAll(hierarchy.getReasonsUnusable());
    } else {
      answer.add(
        new Reason(
          this,
          2,
          52,
          "QualifiedLevelImpl.NoHierarchyDefinedForQualifiedLevel.fmt.txt",
          this.getIdentityString()));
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
          this.getIdentityString()));
    }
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

  //
  // Persistence (006 model items): the hierarchy and the level are the related objects.
  //

  /**
   * For the reader, which fills the hierarchy and level from the element.
   */
  QualifiedLevelImpl() {
  }

  @Override
  protected String getDefinitionElementName() {
    return ELEMENT_QUALIFIED_LEVEL;
  }

  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    // A qualified level does not REFER to its parts in the downward sense; they are its
    // definition, found through the non-downward accumulation.
  }

  @Override
  protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List<? super ModelItem> intoList) {
    if (hierarchy != null) {
      intoList.add(hierarchy);
    }
    if (level != null) {
      intoList.add(level);
    }
  }

  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject) {
    if (hierarchy == oldObject && newObject instanceof OMAHierarchy) {
      hierarchy = (OMAHierarchy) newObject;
    }
    if (level == oldObject && newObject instanceof OMALevel) {
      level = (OMALevel) newObject;
    }
  }

  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
    super.writeDefinition(thisElement, writingContext);
    writeRelatedObject(hierarchy, thisElement, writingContext, "Hierarchy");
    writeRelatedObject(level, thisElement, writingContext, "Level");
  }

  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    hierarchy = (OMAHierarchy) riHolder.consumeObject("Hierarchy");
    level = (OMALevel) riHolder.consumeObject("Level");
  }

  /**
   * Every subelement is read. Elements that are neither a level nor a hierarchy are ignored, and
   * a later one of the same type replaces an earlier one.
   */
  @Override
  protected void readDefinitionV1(Element el, ReadingContext readingContext) throws MetadataException {
    List dsel = IQModelImplUtilities.getSubelements(el);
    for (Iterator i = dsel.iterator(); i.hasNext();) {
      Element qRefEl = (Element) i.next();
      AbstractModelItem refItem = readingContext.readModelElement(qRefEl);
      if (refItem instanceof OMALevel) {
        level = (OMALevel) refItem;
      } else if (refItem instanceof OMAHierarchy) {
        hierarchy = (OMAHierarchy) refItem;
      }
    }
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

}
