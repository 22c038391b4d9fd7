package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class represents the WAAT Categories...
 * 
 * There are 3 types of categories: 
 * <ul>
 * <li>Category - Leaf Node - categoryID (e.g., cat_scalar)</li>
 * <li>Category Group - Node with children Category or Category Group</li>
 * <li>Category Group - Top of the Category/Group Tree</li>
 * </ul>
 * 
 * Leaf categories and category groups have IDs
 */

@SubjectToChange
@SASScope("ALL")
@ThreadSafe
public class Category implements Comparable<Category>, LocalizableNamedObjectInterface
{
  private static final Logger _logger = LogManager.getLogger(Category.class);

  /**
   * Registry of every category by persistent form (catId). It is concurrent so any thread asking
   * for an id gets the one shared instance.
   */
  private static ConcurrentMap<String, Category> MAP = new ConcurrentHashMap<String, Category>();

  /** 
   * This category contains all Categories 
   */
  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_ALL = new Category("cat_all");
  /**
   * This category contains all Function Categories
   */
  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_FUNCTIONS = new Category("cat_functions");

  /** This category contains all aggregate Function Categories */
  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_AGGREGATE = new Category("cat_aggregate");
  /** This category contains all counting aggregate Function Categories */
  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_COUNTING_AGGREGATE = new Category("cat_counting_aggregation");
  /** This category contains all non-counting aggregate Function Categories */
  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_NONCOUNTING_AGGREGATE = new Category("cat_noncounting_aggregation");

  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_OPERATORS = new Category("cat_operators");

  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_SCALAR = new Category("cat_scalar");

  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_CONDITIONAL = new Category("cat_conditional");

  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_LOGICAL = new Category("cat_logical");

  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_COMPARISON = new Category("cat_comparison");

  @SubjectToChange
  @SASScope("ALL")
  public final static Category CAT_LANGUAGE_SYNTAX = new Category("cat_lang_syntax");

  private String _persistentForm;

  private String _displayName;

  private String _description;

  private final ArrayList<Category> _children;

  private static boolean _categoriesReadOnce;

  /**
   * Static initializers run in source order: MAP and the constants are set before this block.
   * Registering the constants here makes metadata with the same catId reuse them instead of
   * creating duplicates.
   */
  static
  {
    MAP.put(CAT_ALL._persistentForm, CAT_ALL);
    MAP.put(CAT_FUNCTIONS._persistentForm, CAT_FUNCTIONS);
    MAP.put(CAT_AGGREGATE._persistentForm, CAT_AGGREGATE);
    MAP.put(CAT_COUNTING_AGGREGATE._persistentForm, CAT_COUNTING_AGGREGATE);
    MAP.put(CAT_NONCOUNTING_AGGREGATE._persistentForm, CAT_NONCOUNTING_AGGREGATE);
    MAP.put(CAT_OPERATORS._persistentForm, CAT_OPERATORS);
    MAP.put(CAT_SCALAR._persistentForm, CAT_SCALAR);      
    MAP.put(CAT_CONDITIONAL._persistentForm, CAT_CONDITIONAL);
    MAP.put(CAT_LOGICAL._persistentForm, CAT_LOGICAL);
    MAP.put(CAT_COMPARISON._persistentForm, CAT_COMPARISON);
    MAP.put(CAT_LANGUAGE_SYNTAX._persistentForm, CAT_LANGUAGE_SYNTAX);    
    _categoriesReadOnce = false;
  }

  /**
   * Creates a category with the given persistent form (catId)
   *  
   * @param persistentForm
   */
  private Category(String persistentForm)
  {
    // The constructor is private, so instances come only from the constants and getCategory. That
    // keeps one instance per id, which Function.isInCategory relies on by comparing with ==.
    _persistentForm = persistentForm;

    _displayName = null;

    _description = null;

    _children = new ArrayList<Category>();
  }

  /** 
   * Returns the WAAT persistent form of the Category 
   * 
   * @return WaatCategory  persistent form (catId)
   */
  @SASScope
  public  String getPersistentForm()
  {
    return _persistentForm;
  }

  /**
   * Returns the WAAT category for a persistent form
   * 
   * @param persistentForm
   */
  @SASScope
  public static  Category fromPersistentForm(String persistentForm)
  {
    // An id that is not registered also returns null. This lookup never creates a category.
    if (null == persistentForm)
      return null;

    return MAP.get(persistentForm);
  }
  /**
   * Returns the WAAT Category children
   * 
   * @return List<WaatCategory>
   */
   List<Category> getChildren()
  {
    return _children;
  }
  /**
   * Indicates whether or not this Category has children
   * 
   * @return true if this Category has children. False, if not
   */
   boolean hasChildren()
  {
    return !_children.isEmpty();
  }

  /** 
   * Get the displayName, looked up once and cached
   * 
   * @return Display Name
   */
  @SubjectToChange
  @SASScope("ALL")
  public  String getLabel()
  {
    // The first result is cached and later calls reuse it. Concurrent first calls may each look
    // the message up; whichever write lands last is kept.
    if (null == _displayName)
    {
      _displayName = IQModelImplUtilities.getMessage(_persistentForm + ".displayName.txt");
    }
    
    return _displayName;
  }
  
  /** 
   * Get the description, looked up once and cached
   * 
   * @return Description
   */
  @SubjectToChange
  @SASScope("ALL")
  public  String getDescription()
  {
    if (null == _description)
    {
      _description = IQModelImplUtilities.getMessage(_persistentForm + ".description.txt");
    }
    
    return _description;
  }

  @SubjectToChange
  @SASScope("ALL")
  public int compareTo(Category cat)
  {
    // Orders by persistent form, not by display name, so sorting does not depend on locale.
    return _persistentForm.compareTo(cat._persistentForm);
  }
  
  /**
   * READS A CATEGORY/CATEGORY GROUP from metadata
   * 
   * @param element
   */
  @SASScope
  public static void read(Element element)
  {
    // Only a CategoryGroup root is read; other root tags are ignored. Children are appended and
    // never cleared, so once categoriesHaveBeenRead is called this flag is what keeps a later read
    // from adding them a second time.
    if (false == _categoriesReadOnce)
    {
      final String tagName = element.getTagName();
  
      if(tagName.equals(TAG_CAT_GROUP))
      {
        final Category gc = getCategory(element);
        readGroupCategory(element, gc);
      }
  
      if (_logger.isDebugEnabled())
      {
        _logger.debug("Category Count: " + MAP.size());
        _logger.debug("Functions category children Count: " +  CAT_FUNCTIONS.getChildren().size());
      }
    }
  }
  /**
   * Reads a CATEGORY GROUP from metadata
   * 
   * @param element
   */
  private static void readGroupCategory(Element element, Category groupCategory)
  {
    // Category elements become leaf children. CategoryGroup elements become children and are read
    // recursively. Other tags are skipped.
    final List<Element> elements = IQModelImplUtilities.getKidElements(element);
 
    for(Element elem : elements)
    {
      final String tagName = elem.getTagName();
      if (TAG_CAT.equals(tagName))
      {
        groupCategory._children.add(getCategory(elem));
      }
      else if (TAG_CAT_GROUP.equals(tagName))
      {
        final Category gc = getCategory(elem);
        groupCategory._children.add(gc);
        readGroupCategory(elem, gc);
      }
    }
  }
  /**
   * Reads a CATEGORY from metadata
   * 
   * @param element
   */
  private static Category getCategory(Element element)
  {
    Category cat;
    
    final String id = element.getAttribute(ATTR_ID);
    cat = MAP.get(id);
    if (cat == null)
    {
      // putIfAbsent settles a race: if another thread registered this id first, its instance is
      // kept and newCat is dropped.
      final Category newCat = new Category(id);
      cat = MAP.putIfAbsent(id, newCat);
      if (cat == null) cat = newCat;
    }
    return cat;    
  }
  
  /**
   * Once the Categories have been read... do not read them again...
   */
  static void categoriesHaveBeenRead()
  {
    // After this call, read does nothing.
    _categoriesReadOnce = true;
  }
  
  /**
   * Returns the display name
   */
  @Override
  @SASScope
  public String toString()
  {
    return getLabel();
  }
  
  @SubjectToChange
  @SASScope("ALL")
  public LocalizableString getLabels()
  {
    // A collection of labels is not offered here; use getLabel(Locale) instead.
    throw new UnsupportedOperationException(IQModelImplUtilities.getMessage("LocalizableToString.LocalizableCollectionNotUnsupported.fmt.txt", this,
        this.getClass().getName()));
  }

  @SubjectToChange
  @SASScope("ALL")
  public LocalizableString getDescriptions()
  {
    throw new UnsupportedOperationException(IQModelImplUtilities.getMessage("LocalizableToString.LocalizableCollectionNotUnsupported.fmt.txt", this,
        this.getClass().getName()));
  }

  @SubjectToChange
  @SASScope("ALL")
  public String getLabel(Locale locale)
  {
    // Unlike getLabel(), the locale-specific lookups are not cached.
    return IQModelImplUtilities.getMessage(_persistentForm + ".displayName.txt", locale);
  }

  @SubjectToChange
  @SASScope("ALL")
  public String getDescription(Locale locale)
  {
    return IQModelImplUtilities.getMessage(_persistentForm + ".description.txt", locale);
  }

  @SASScope
  public String toString(Locale locale)
  {
    return getLabel(locale);
  }

  private final static String TAG_CAT = "Category";

  private final static String TAG_CAT_GROUP = "CategoryGroup";

  private final static String ATTR_ID = "catId";
}
