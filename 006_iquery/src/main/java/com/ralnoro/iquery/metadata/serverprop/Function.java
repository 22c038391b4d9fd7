package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Metadata-based function
 */

@SubjectToChange
@SASScope("ALL")
@ThreadSafe
public class Function implements LocalizableNamedObjectInterface
{

  @SASScope
  protected static final String DOT = ".";

  private final String _serverId;
  
  private final String _id;

  private final String _fullID;

  private final Category _category;

  private final int _argumentCount;

  private final List<FunctionSignature> _signatures;

  private final String _syntaxToken;

  private final LocalizableString _visualDisplayName;

  private final LocalizableString _visualToolTip;

  private LocalizableString _visualDescription;

  private final boolean _distinct;

  private final boolean _isIndependentEval;

  private final IQMetadataResourceBundle _resourceBundle;

  private static final Logger _logger = LogManager.getLogger(Function.class);

  @SASScope
  protected static final String EMPTY_STRING = "";

  /**
   * Signatures are copied, so later changes to the caller's list do not reach this function; null
   * means none. resourceBundle must not be null, since its locale becomes the default locale of
   * the three texts. Full ID is serverId + "." + id, e.g. "S" and "SUM" give "S.SUM".
   */
  Function(String serverId, String id, String syntaxToken, boolean distinct, Category category, List<FunctionSignature> signatures,
      IQMetadataResourceBundle resourceBundle, boolean independentEval)
  {
    _visualDisplayName = new LocalizableString();
    _visualToolTip = new LocalizableString();
    _visualDescription = new LocalizableString();

    _serverId = serverId;
    
    _id = id;
    
    _fullID = serverId + DOT + id;
    
    _syntaxToken = syntaxToken;
    
    _distinct = distinct;
    
    _category = category;
    
    _resourceBundle = resourceBundle;
    
    _isIndependentEval = independentEval;
    
    _visualDisplayName.setDefaultLocale(resourceBundle.getResourceBundle().getLocale());
    
    _visualToolTip.setDefaultLocale(resourceBundle.getResourceBundle().getLocale());
    
    _visualDescription.setDefaultLocale(resourceBundle.getResourceBundle().getLocale());

    _signatures = signatures == null ? new ArrayList<FunctionSignature>(0) : new ArrayList<FunctionSignature>(signatures);

    // -1 when the signatures disagree on the number of arguments
    int argC = Integer.MIN_VALUE;
    for (FunctionSignature fs : _signatures)
    {
      final int fsArgCount = fs.getArgumentCount();
      if (argC == Integer.MIN_VALUE)
        argC = fsArgCount;
      else if (fsArgCount != argC)
        argC = -1;
    }

    _argumentCount = argC == Integer.MIN_VALUE ? 0 : argC;
  }

  /**
   * Creates a function known only by its id, without server, category,
   * signatures or resource bundle
   * 
   * @param id
   */
  @SASScope
  public Function(String id)
  {
    // With no resource bundle, every text falls back to the bare id, which is also the full ID
    // here. The argument count is 0.
    _visualDisplayName = new LocalizableString();
    _visualToolTip = new LocalizableString();
    _visualDescription = new LocalizableString();

    _id = id;

    _fullID = id;

    _signatures = new ArrayList<FunctionSignature>();
    
    _serverId = null;

    _category = null;

    _argumentCount = 0;

    _syntaxToken = null;

    _distinct = false;

    _isIndependentEval = false;
    
    _resourceBundle = null;
  }
  
  /**
   * Returns the syntax token... which may not be the same as the definition
   */
  @SASScope("ALL")
  @SubjectToChange
  public String getSyntaxToken()
  {
    return _syntaxToken;
  }

  /**
   * Returns whether the Function has the DISTINCT attribute set
   */
  @SASScope("ALL")
  @SubjectToChange
  public boolean isDistinct()
  {
    return _distinct;
  }

  /**
   * Returns whether the Function can be independently evaluated
   * on a data set or not
   */
  @SASScope
  public boolean isIndependentlyEvaluatable()
  {
    return _isIndependentEval;
  }

  /**
   * Return the Functions Category
   */
  @SASScope("ALL")
  @SubjectToChange
  public Category getCategory()
  {
    return _category;
  }

  /**
   * Returns the display name (String) associated with the Function
   * (Label)
   * 
   * @return Localized display name
   */
  @SASScope
  public String getDisplayName()
  {
    return getLabel();
  }


  /**
   * Returns the display name (String) associated with the Function
   * (Label)
   * 
   * @return Localized display name
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getLabel()
  {
    return getLabel(null);
  }

  /**
   * Returns the display name (String) associated with the Function
   * (Label) for a specific locale
   * 
   * @return Localized display name
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getLabel(Locale locale)
  {
    return getText(_visualDisplayName, ".displayName.txt", locale);
  }

  /**
   * Returns the tool tip (String) for the Function
   * 
   * @return Localized tool tip
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getToolTip()
  {
    return getToolTip(null);
  }

  /**
   * Returns the tool tip (String) for the Function for a specific
   * locale
   * 
   * @return Localized tool tip
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getToolTip(Locale locale)
  {
    return getText(_visualToolTip, ".toolTip.txt", locale);
  }

  /**
   * Returns a long description (String) for the Function
   * 
   * @return Localized description
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getDescription()
  {
    return getDescription(null);
  }

  /**
   * Returns a long description (String) for the Function for a
   * specific locale
   * 
   * @return Localized description
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getDescription(Locale locale)
  {
    return getText(_visualDescription, ".description.txt", locale);
  }

  /**
   * This method returns a copy of the list of signature objects.
   * This list of signatures are shallow objects that determine the
   * number of arguments, the argument type and the return type.
   * 
   * @return the list of acceptable function signatures (never null)
   */
  @SubjectToChange
  @SASScope("ALL")
  public List<FunctionSignature> getSignatures()
  {
    // The copy lets callers change the returned list without affecting this function.
    return new ArrayList<FunctionSignature>(_signatures);
  }

  /**
   * Returns an unmodifiable view of the signatures, for internal use
   * without copying.
   */
  List<FunctionSignature> trustedGetSignatures()
  {
    return Collections.unmodifiableList(_signatures);
  }

  /**
   * Returns the number of arguments required for this function.
   * If the same function can accept a variable number of
   * arguments, this method returns -1
   * 
   * @return Number of arguments or -1 if variable
   */
  @SubjectToChange
  @SASScope("ALL")
  public int getArgumentCount()
  {
    return _argumentCount;
  }
 
  /**
   * Returns the Function ID...
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getID()
  {
    return _fullID;
  }
  
  /**
   * Returns the Function Name ID...
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getNameID()
  {
    return _id;
  }

  /**
   * Returns the FunctionNameID for this function's name id
   */
  @SubjectToChange
  @SASScope("ALL")
  public FunctionNameID getFunctionNameID()
  {
    FunctionNameID fnid = FunctionNameID.get(_id);
    return fnid;
  }

  @SubjectToChange
  @SASScope("ALL")
  public boolean isInCategory(Category cat)
  {
    // Identity comparison works because Category keeps one instance per id. A function without a
    // category matches only null.
    return cat == _category;
  }

  /**
   * Returns the syntax template for the given number of arguments,
   * or an empty string if no signature accepts that many arguments
   * 
   * @param numberOfArguments
   */
  @SubjectToChange
  @SASScope("ALL")
  public String getSyntaxTemplateFor(int numberOfArguments)
  {
    // With a fixed count, only the first signature is used, and only when the count matches
    // exactly. With a variable count, signatures are tried in list order: the first exact match or
    // the first variable-length signature wins. When nothing fits, the result is an empty string,
    // not null.
    String template = null;
    FunctionSignature signature;
    int fntArgCount;
    
    fntArgCount = getArgumentCount();
    if (fntArgCount != -1)
    {
      if (numberOfArguments == fntArgCount && _signatures.size() > 0)
      {
        signature = _signatures.get(0);
        template = signature.getDefaultSyntaxTemplate();
      }
      else
      {
        if (_logger.isDebugEnabled())
        {
          _logger.debug("Invalid argument count for function " + getNameID());
        }
        template = EMPTY_STRING;
      }
    }
    else if (fntArgCount == -1)
    {
      for (FunctionSignature fs : _signatures)
      {
        final int fsArgCount = fs.getArgumentCount();
        if (fsArgCount == numberOfArguments)
        {
          template = fs.getDefaultSyntaxTemplate();
          break;
        }
        else if (fsArgCount == -1)
        {
          // template is always null here, because the loop exits on its first assignment.
          template = fs.resizeTemplate(template, numberOfArguments);
          break;
        }
      }
      
      if (template == null)
      {
        if (_logger.isDebugEnabled())
        {
          _logger.debug("Invalid argument count for function " + getNameID());
        }
        template = EMPTY_STRING;
      }
      
      return template;
    }
    return template;
  }

  /**
   * Returns the first compatible signature in list order. Returns null when args is null or
   * nothing matches.
   */
  public FunctionSignature getCompatibleSignature(List<? extends ExpressionInterface> args)
  {
    FunctionSignature outSig = null;

    if (args != null)
    {
      for (FunctionSignature fs : _signatures)
      {
        if (fs.isCompatibleWith(args))
        {
          outSig = fs;
          break;
        }
      }
    }

    return outSig;
  }

  @Override
  @SASScope
  public String toString()
  {
    return getLabel();
  }

  @SASScope
  public String toString(Locale locale)
  {
    return getLabel(locale);
  }

  @Override
  @SASScope
  public int hashCode()
  {
    // Only the full ID is hashed, matching equals; a null full ID hashes as 0.
    int result = 167;
    result = 37 * result + (_fullID == null ? 0 : _fullID.hashCode());
    result = 37 * result + (7);
    return result;
  }

  @Override
  @SASScope
  public boolean equals(Object obj)
  {
    if (null == obj)
    {
      return false;
    }

    if (this == obj)
    {
      return true;
    }

    if (obj instanceof Function)
    {
      final Function objFunction = (Function) obj;
      // Equality depends only on the full ID; category and signatures are not compared.
      if (IQModelImplUtilities.same(objFunction.getID(), this.getID())) return true;
    }

    return false;
  }

  /**
   * Returns the cached text for the locale, otherwise looks it up in the
   * resource bundle and caches it; falls back to the function ID
   */
  private String getText(LocalizableString localizableString, String key, Locale locale)
  {
    // A null locale means the default viewer locale. Bundle text is cached per locale in the
    // LocalizableString, so each locale is looked up once. The ID fallback used without a bundle
    // is never cached.
    String text = null;
    if (locale == null)
      locale = LocaleUtilities.getDefaultViewerLocale();
    if (localizableString.getLocales().contains(locale))
    {
      text = localizableString.getText(locale);
    }
    else if (_resourceBundle != null)
    {
      text = _resourceBundle.getString(_id + key, locale);
      localizableString.setText(text, locale);
    }
    else
    {
      text = this.getID();
    }
    return text;
  }

  @SubjectToChange
  @SASScope("ALL")
  public LocalizableString getLabels()
  {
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
}
