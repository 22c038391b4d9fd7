/*
 * Lets plain values that are not model items, such as an ordered map, a sort criterion, a map
 * entry, a Locale or a prompt, be stored as model-item XML. Each kind is a nested subclass built
 * through the static factories. Writing factories take the value, and writeDefinition turns it
 * into attributes or related objects. Reading factories start empty, consumeAttributes and
 * consumeRelatedObjects rebuild the value, and getObject then returns it. The reference methods
 * are final and empty, so no provider reports or replaces references.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

// implements ObjectProvider to provide the relatedObject for this generic object

/**
 * A class that can provide objects of any type from its getObject() method.
 * The whole point is to provide persistence for unspecified objects.
 */
abstract class PersistenceProvider extends AbstractModelItem implements ObjectProvider {

  /* (non-Javadoc)
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
   */
  @Override
  protected final void accumulateDirectlyReferencedItemsInDownwardDefinition(
    List<? super ModelItem> intoList) {}

  /* (non-Javadoc)
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#replaceDirectReferences(java.lang.Object, java.lang.Object)
   */
  @Override
  protected final void replaceDirectReferences(Object oldObject, Object newObject) {}

  /**
   * Starts with an empty map, which consumeRelatedObjects fills.
   */
  static PersistenceProvider newProviderForReadingLinkedHashMap() {
    return new PersistenceProviderForLinkedHashMap();
  }

  /**
   * Keeps the given map itself rather than a copy; writeDefinition walks its entries when it runs.
   */
  static PersistenceProvider newProviderForWritingLinkedHashMap(LinkedHashMap map) {
    return new PersistenceProviderForLinkedHashMap(map);
  }

  static PersistenceProvider newProviderForReadingOneOlapQuerySortCriteria() {
    return new PersistenceProviderForOneOlapQuerySortCriteria();
  }

  /**
   * The entry may be a String, a String[], a List or an ExpressionInterface; any other type writes
   * no content beyond the base definition.
   */
  static PersistenceProvider newProviderForWritingOneOlapQuerySortCriteria(Object entry) {
    return new PersistenceProviderForOneOlapQuerySortCriteria(entry);
  }

  static PersistenceProvider newProviderForReadingMapEntry() {
    return new PersistenceProviderForMapEntry();
  }

  /**
   * Key and value must both be AbstractModelItem instances, or the constructor's casts throw
   * ClassCastException.
   */
  static PersistenceProvider newProviderForWritingMapEntry(Map.Entry mapEntry) {
    return new PersistenceProviderForMapEntry(mapEntry);
  }

  static PersistenceProvider newProviderForReadingLocale() {
    return new PersistenceProviderForLocale();
  }

  /**
   * The locale must be non-null, because writeDefinition calls its getters.
   */
  static PersistenceProvider newProviderForWritingLocale(Locale locale) {
    return new PersistenceProviderForLocale(locale);
  }


  /**
   * The prompt is supplied through setPrompt, because this subclass does not override
   * consumeAttributes or consumeRelatedObjects.
   */
  static PersistenceProvider newProviderForReadingAssociatedPrompt() {
    return new PersistenceProviderForAssociatedPrompt();
  }  

  /**
   * Writes the map as a list of MapEntry items under "Entries", in the map's iteration order.
   */
  private static class PersistenceProviderForLinkedHashMap extends PersistenceProvider {

    /** An internal ordered map. */
    private LinkedHashMap _orderedMap;

    PersistenceProviderForLinkedHashMap() {
      _orderedMap = new LinkedHashMap();
    }

    PersistenceProviderForLinkedHashMap(LinkedHashMap orderedMap) {
      _orderedMap = orderedMap;
    }

    /* Implementation of the ObjectProvider's method */
    public Object getObject() {
      return _orderedMap;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
     */
    @Override
    protected String getDefinitionElementName() {
      return "LinkedHashMap"; //$NON-NLS-1$
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
      super.writeDefinition(thisElement, writingContext);
      // A null or empty map writes no Entries, and reading that back leaves the new map empty.
      if (_orderedMap != null && _orderedMap.size() > 0) {
        List entries = new ArrayList();
        Iterator it = _orderedMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry mapEntry = (Map.Entry) it.next();
          // Each entry becomes its own MapEntry element with Key and Value children.
          PersistenceProviderForMapEntry pme = new PersistenceProviderForMapEntry(mapEntry);
          entries.add(pme);
        }
        writeRelatedObjects(entries, thisElement, writingContext, "Entries");
      }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
      super.consumeRelatedObjects(riHolder);

      // Each element is cast to Object[], with index 0 used as the key and index 1 as the value,
      // matching the two-element array PersistenceProviderForMapEntry.getObject builds.
      // LinkedHashMap keeps them in read order.
      List entries = riHolder.consumeForeignObjects("Entries", Object[].class);

      int size = entries.size();
      for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) entries.get(i);
        // If two entries have equal keys, the later value replaces the earlier one and the map
        // holds one entry fewer.
        _orderedMap.put(entry[0], entry[1]);
      }
    }
  }

  private static class PersistenceProviderForOneOlapQuerySortCriteria extends
    PersistenceProvider {

    private Object _object;

    PersistenceProviderForOneOlapQuerySortCriteria() {
    }

    PersistenceProviderForOneOlapQuerySortCriteria(Object object) {
      _object = object;
    }

    /* Implementation of the ObjectProvider's method */
    public Object getObject() {
      return _object;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
     */
    @Override
    protected String getDefinitionElementName() {
      return "SortCriteria"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
      super.writeDefinition(thisElement, writingContext);
      if (_object != null) {  // criteria is a string, an array of strings, a list of expressions or a single expression
        if (_object instanceof String) {
          // A String is written as the "text" attribute and a String[] as "values". A List or
          // single expression becomes related objects instead.
          IQModelImplUtilities.setAttr(thisElement, "text", (String)_object);
        } else if (_object instanceof String[]) {
          IQModelImplUtilities.setCommaSeparatedStringAttr(thisElement, "values", (String[])_object);
        } else if (_object instanceof List) {
          writeRelatedObjects((List) _object, thisElement, writingContext, "Exprs");
        } else if (_object instanceof ExpressionInterface) {
          writeRelatedObject((ExpressionInterface) _object, thisElement, writingContext, "Expr");
        }
      }
    }
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
      super.consumeAttributes(attrsProvider);
      // Only one form is written, so whichever attribute is present restores the type: "text"
      // gives a String, "values" a String[].
      _object = attrsProvider.consumeAttr("text");
      if (_object == null) {
        _object = attrsProvider.consumeCommaSeparatedString("values");
      }
    }
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
      throws SAXException {
      super.consumeRelatedObjects(riHolder);
      // Related objects are read only when neither attribute was found, trying "Expr" first and
      // then "Exprs". Either form yields an expression or a list of expressions.
      if (_object == null) {
        _object = (ExpressionInterface) riHolder.consumeObject("Expr");
        if (_object == null) {
          _object = riHolder.consumeObjects("Exprs", ExpressionInterface.class);
        }
      }
    }
  }

  private static class PersistenceProviderForMapEntry extends PersistenceProvider {

    /**
     * Both are AbstractModelItem, so they can be written as related objects.
     */
    private AbstractModelItem _key, _value;

    PersistenceProviderForMapEntry() {
    }

    PersistenceProviderForMapEntry(Map.Entry mapEntry) {
      _key = (AbstractModelItem)mapEntry.getKey();
      _value = (AbstractModelItem)mapEntry.getValue();
    }

    public Object getObject() {
      // A new two-element array is built on each call; the LinkedHashMap provider reads its two
      // slots as key and value.
      return new Object[] {_key, _value};
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
     */
    @Override
    protected String getDefinitionElementName() {
      return "MapEntry"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
      super.writeDefinition(thisElement, writingContext);
      writeRelatedObject(_key, thisElement, writingContext, "Key");
      writeRelatedObject(_value, thisElement, writingContext, "Value");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
      throws SAXException {
      super.consumeRelatedObjects(riHolder);
      _key   = (AbstractModelItem) riHolder.consumeObject("Key");
      _value = (AbstractModelItem) riHolder.consumeObject("Value");
    }
  }

  private static class PersistenceProviderForLocale extends PersistenceProvider {

    private Locale _locale;

    PersistenceProviderForLocale() {
    }

    PersistenceProviderForLocale(Locale locale) {
      _locale = locale;
    }

    public Object getObject() {
      return _locale;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
     */
    @Override
    protected String getDefinitionElementName() {
      return "Locale"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
      super.writeDefinition(thisElement, writingContext);
      // Writes the Locale's three parts under the names consumeAttributes reads. For example,
      // language en, country US and an empty variant give three attributes.
      IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "language", _locale.getLanguage());
      IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "country",  _locale.getCountry());
      IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "variant",  _locale.getVariant());
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
      super.consumeAttributes(attrsProvider);
      String lang    = attrsProvider.consumeAttrEmptyDefault("language");
      String country = attrsProvider.consumeAttrEmptyDefault("country");
      String variant = attrsProvider.consumeAttrEmptyDefault("variant");
      // The Locale is rebuilt from language, country and variant in that order, the same three
      // attributes writeDefinition sets.
      _locale = new Locale(lang, country, variant);
    }
  }

  /**
   * Unlike the other providers, this one is public. It writes nothing beyond the base definition,
   * and getObject returns whatever setPrompt last stored, or null.
   */
  public static class PersistenceProviderForAssociatedPrompt extends PersistenceProvider {

    private PromptDefinitionInterface _prompt;

    PersistenceProviderForAssociatedPrompt() {
    }

    void setPrompt(PromptDefinitionInterface promptDef) {
      _prompt = promptDef;
    }

    public Object getObject() {
      return _prompt;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
     */
    @Override
    protected String getDefinitionElementName() {
      return "AssociatedPrompt"; //$NON-NLS-1$
    }

  }
}
