/*
 * Generates SAS code that turns a summary table into one sorted tuple table per axis (columns,
 * then rows), appending text components to a shared code list. For each axis, a DATA step keeps
 * the rows whose _TYPE_ fits the opposing axis and blanks measures outside the chosen crossing.
 * The same step drops opposing and hidden columns and adds helper variables for formatted values
 * and detail flags. PROC SORT and filter steps then order the rows and keep one row per tuple. A
 * single LinkedHashSet of helper-variable prefixes is filled while the BY lists are built, so any
 * drop option must be generated after the code that adds to it.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ROLAPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless generator made only of static methods; all per-axis state lives in an AxisSortingInfo
 * built fresh for each axis.
 */
public class AxisBuildingAndSortingStep
{
  /**
   * Prefixes of the helper variables added to the tuple table. When a variable with a prefix is
   * referenced, the prefix goes into the drop set, so each group of helpers can later be removed
   * with a single prefix entry.
   */
  private static final String SUBTOTAL_COLUMN_PREFIX = "_subTotal_";
  private static final String ISDETAIL_COLUMN_PREFIX = "_isDetail_";
  private static final String FORMATTED_COLUMN_PREFIX = "_formatted_";

  public static void addCode(List<SQLComponentAbstract> code,
      RolapDataSelectionProcessor dsProcessor, String summaryFinalTable,
      String axisTablesStem, String[] tupleTableNames) throws GenerationException
  {
    try
    {
      // Columns are processed before rows. Each call writes its own table name into
      // tupleTableNames, so the caller's array serves as output.
      addAxisTuples(code, dsProcessor, Role.COLUMN, summaryFinalTable, axisTablesStem,
          tupleTableNames);
      addAxisTuples(code, dsProcessor, Role.ROW, summaryFinalTable, axisTablesStem,
          tupleTableNames);
    }
    catch (MetadataException e)
    {
      // MetadataException is wrapped so callers only have to handle GenerationException.
      throw new GenerationException(e);
    }
  }

  private static void addAxisTuples(List<SQLComponentAbstract> code,
      RolapDataSelectionProcessor dsProcessor, Role currentAxisRole,
      String inputTable, String axisTablesStem, String[] axisTableNames)
      throws GenerationException, MetadataException
  {
    // Filled as a side effect of the BY-list and helper generators below. The LinkedHashSet keeps
    // the first insertion order and ignores repeated prefixes.
    Set<String> dropPrefixes = new LinkedHashSet<String>();

    AxisSortingInfo sortingInfo = new AxisSortingInfo(dsProcessor, currentAxisRole);
    // An axis with no categories has no tuples to order, so no code at all is emitted for it, and
    // its slot in the table-name array is left untouched.
    if (!sortingInfo.isSortApplicable())
    {
      return;
    }

    int axisIndex = sortingInfo.getAxisIndex();

    SQLStatementFactory.addText(code, "\n\n" + "/**** Build axis " + axisIndex
        + " tuples ****/" + "\n");

    // A negative index would count back from the end of the array. getAxisIndex yields only 0
    // (column) or 1 (row), and those are used unchanged, for example stem "ax" and row gives
    // "ax1Tuples".
    int fileNameIndex = (axisIndex < 0) ? axisTableNames.length + axisIndex : axisIndex;
    String axisTupleTableName = axisTablesStem + fileNameIndex + "Tuples";
    axisTableNames[fileNameIndex] = axisTupleTableName;

    StringBuffer dataStep = new StringBuffer();
    dataStep.append("\n").append("data ").append(axisTupleTableName).append(";\n");
    dataStep.append("\t").append("set ").append(inputTable).append(";\n");
    // The first subsetting IF on _TYPE_ must come right after SET, so later statements only see
    // summary rows that fit the opposing-axis mask.
    appendOpposingAxisTypeCriteria(dataStep, sortingInfo);

    appendOpposingAxisCriteria(dataStep, dsProcessor, sortingInfo);

    dataStep.append("\n");

    appendDropOpposingCategories(dataStep, dsProcessor, sortingInfo);
    dataStep.append("\n");

    // Runs before the isDetail flags and the sort, because the _formatted_ variables it creates
    // are used as BY variables by the sort code generated later.
    appendFormatCategories(dataStep, dsProcessor, sortingInfo, dropPrefixes);

    appendIsDetailInfo(dataStep, dsProcessor, sortingInfo);

    appendDropHidden(dataStep, dsProcessor);

    dataStep.append("\n");
    dataStep.append("run;").append("\n").append("\n");
    SQLStatementFactory.addText(code, dataStep);

    // Pure category sort: one PROC SORT, then the filter step drops the helpers at once. Otherwise
    // the data is first sorted hierarchically so subtotal columns can be retained, and a last PROC
    // SORT orders by those columns and drops the helpers.
    if (sortingInfo.isPureCategorySort())
    {
      String sortByCode = generateSortingByCode(dsProcessor, sortingInfo, dropPrefixes);
      addProcSortStatement(code, axisTupleTableName, sortByCode, dropPrefixes, false);
      addCategoryAndTotalFilter(code, dsProcessor, sortingInfo, axisTupleTableName,
          sortByCode, dropPrefixes, true);
    }
    else
    {
      String sortByCode = generateHierarchySortByCode(dsProcessor, sortingInfo,
          dropPrefixes);
      addProcSortStatement(code, axisTupleTableName, sortByCode, dropPrefixes, false);
      addCategoryAndTotalFilter(code, dsProcessor, sortingInfo, axisTupleTableName,
          sortByCode, dropPrefixes, false);

      // Generated after the filter step so that the subtotal and isDetail prefixes it registers
      // are in dropPrefixes before the final PROC SORT builds its drop option.
      String sortingByCode = generateSortingByCode(dsProcessor, sortingInfo,
          dropPrefixes);
      addProcSortStatement(code, axisTupleTableName, sortingByCode, dropPrefixes, true);
    }
  }

  private static void addCategoryAndTotalFilter(List<SQLComponentAbstract> code,
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
      final String axisTupleTableName, String sortByCode,
      Collection<String> dropPrefixes, boolean dropNow) throws GenerationException
  {
    // Both generators may add prefixes to dropPrefixes, so they run before the drop option on the
    // next line is built. Reversing the order could leave helper columns undropped.
    String firstTupleValueFilter = generateFirstTupleValueFilter(dsProcessor,
        sortingInfo, dropPrefixes);
    String subtotalColumns = generateSubtotalColumns(dsProcessor, sortingInfo,
        dropPrefixes);
    String outputDataSetOptions = dropNow ? generateDropPrefixOption(dropPrefixes) : "";
    // The subsetting IF on first. comes before the subtotal assignments, so RETAIN assignments
    // only run on rows that are kept. The total filter is the last statement before RUN.
    SQLStatementFactory.addText(code,
        "/* keep only rows which are to be shown as tuples */" + "\ndata "
            + axisTupleTableName + outputDataSetOptions + ";\n" + "\t" + "set "
            + axisTupleTableName + ";" + "\n" + "\t" + "by " + sortByCode + ";" + "\n"
            + firstTupleValueFilter + "\n" + subtotalColumns + "\n"
            + "\t/* filter out totals which should not be shown */" + "\n"
            + generateTotalFilter(sortingInfo) + "run;\n\n");
  }

  private static void addProcSortStatement(List<SQLComponentAbstract> code,
      final String axisTupleTableName, String sortByCode,
      Collection<String> dropPrefixes, boolean dropNow)
  {
    // Sorting in place (out equal to data) keeps the table name stable across steps. A drop option
    // is attached only on the last sort of the hierarchical path.
    String outputDataSetOptions = dropNow ? generateDropPrefixOption(dropPrefixes) : "";
    SQLStatementFactory.addText(code, "/* use sort to create hierarchies */" + "\n"
        + "proc sort data=" + axisTupleTableName + " out=" + axisTupleTableName
        + outputDataSetOptions + ";" + "\n" + "\tby " + sortByCode + ";" + "\n"
        + "quit;\n\n");
  }

  /**
   * Builds a SAS output data set option such as "(drop=_isDetail_: _formatted_:)". The trailing
   * colon makes each entry a name-prefix list. A null or empty collection yields an empty string,
   * so no option is written.
   */
  private static String generateDropPrefixOption(Collection<String> dropPrefixes)
  {
    StringBuffer outputOptions = new StringBuffer();
    if (dropPrefixes != null && dropPrefixes.size() > 0)
    {
      Set<String> dropOrder = new LinkedHashSet<String>();

      // the known prefixes come first in a fixed order, followed by any others
      if (dropPrefixes.contains(ISDETAIL_COLUMN_PREFIX))
      {
        dropOrder.add(ISDETAIL_COLUMN_PREFIX);
      }
      if (dropPrefixes.contains(SUBTOTAL_COLUMN_PREFIX))
      {
        dropOrder.add(SUBTOTAL_COLUMN_PREFIX);
      }
      if (dropPrefixes.contains(FORMATTED_COLUMN_PREFIX))
      {
        dropOrder.add(FORMATTED_COLUMN_PREFIX);
      }

      // Prefixes already placed keep their earlier position, because the set ignores duplicates.
      // Only prefixes not among the three known ones are appended here.
      dropOrder.addAll(dropPrefixes);

      outputOptions.append("(drop=");
      String seperator = "";
      Iterator<String> it = dropOrder.iterator();
      while (it.hasNext())
      {
        String prefix = it.next();
        outputOptions.append(seperator).append(prefix).append(':');
        seperator = " ";
      }
      outputOptions.append(')');
    }
    return outputOptions.toString();
  }

  /**
   * Returns a subsetting "if first.<innermost category>;" statement. Since the data is sorted BY
   * all axis categories, this keeps only the first row of each distinct tuple. With no categories
   * it returns an empty string.
   */
  private static String generateFirstTupleValueFilter(
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
      Collection<String> dropPrefixes) throws GenerationException
  {
    List<DataItem> categories = sortingInfo.getCurrentAxisInformation()
        .getCategoryDataItems();
    if (categories.isEmpty())
    {
      return "";
    }
    DataItem lastCategory = categories.get(categories.size() - 1);

    StringBuffer code = new StringBuffer();
    code.append("\n\t").append("if first.");

    appendCategorySortingReference(code, dsProcessor, lastCategory, dropPrefixes);

    code.append(';');

    return code.toString();
  }

  /**
   * Writes the BY or first. variable for a category. This is the _formatted_ copy when the
   * category sorts on its formatted value, and then that prefix is recorded for dropping.
   * Otherwise it is the raw category variable.
   */
  private static void appendCategorySortingReference(StringBuffer dataStep,
      RolapDataSelectionProcessor dsProcessor, DataItem category,
      Collection<String> dropPrefixes) throws GenerationException
  {
    String resultSetID = category.getResultSetID();
    if (requiresFormattedSort(category))
    {
      dataStep.append(dsProcessor.generateDataStepVar(FORMATTED_COLUMN_PREFIX
          + resultSetID));
      dropPrefixes.add(FORMATTED_COLUMN_PREFIX);
    }
    else
    {
      dataStep.append(dsProcessor.generateDataStepVar(resultSetID));
    }
  }

  /**
   * Builds the final BY list, two keys per category: its isDetail flag, then its value. For
   * categories A and B with totals at the end and a measure sort M without outer category sort,
   * the result is "descending <isDetail A> <subtotal A>" then "descending <isDetail B> descending?
   * M". Only the innermost category may sort on the measure itself.
   */
  private static String generateSortingByCode(
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
      Collection<String> dropPrefixes) throws GenerationException
  {
    boolean totalsAtEnd = areTotalsAtBottomAndRightSide(dsProcessor);
    StringBuffer code = new StringBuffer();

    List<DataItem> categories = sortingInfo.getCurrentAxisInformation()
        .getCategoryDataItems();
    Iterator<DataItem> iter = categories.iterator();
    while (iter.hasNext())
    {
      DataItem category = iter.next();

      // append detail/totals sorting
      code.append("\n ");
      appendSortDetailsVsTotals(code, dsProcessor, category, totalsAtEnd, dropPrefixes);
      code.append(" ");

      // append primary sort clause for this category
      if (iter.hasNext())
      {
        // Outer categories sort either by their own value or by the retained subtotal of the
        // sorting measure, which generateSubtotalColumns computes in the filter step.
        if (sortingInfo.isOuterCategorySort())
        {
          appendCategoryItemSortCriteria(code, dsProcessor, category, dropPrefixes);
        }
        else
        {
          appendSortByMeasureSubtotal(code, dsProcessor, category, sortingInfo,
              dropPrefixes);
        }
      }
      else
      {
        // inner-most category
        if (sortingInfo.isInnerMostCategoryMeasureSorted())
        {
          // appendSortByMeasure dereferences the sorting measure. It is non-null here because
          // isInnerMostCategoryMeasureSorted is true only when hasMeasureSort is true.
          appendSortByMeasure(code, dsProcessor, sortingInfo);
        }
        else
        {
          appendCategoryItemSortCriteria(code, dsProcessor, category, dropPrefixes);
        }
      }
    }

    return code.toString();
  }

  /**
   * For each category except the innermost, emits RETAIN plus "if first.<category> then <subtotal>
   * = <measure>". The measure value of the first row in each category group is then carried to
   * every later row of that group. Without a measure sort it returns an empty string.
   */
  private static String generateSubtotalColumns(
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
      Collection<String> dropPrefixes) throws GenerationException
  {
    if (!sortingInfo.hasMeasureSort())
    {
      return "";
    }
    StringBuffer code = new StringBuffer();
    List<DataItem> dataItems = sortingInfo.getCurrentAxisInformation()
        .getCategoryDataItems();
    // The innermost category is excluded because it is sorted on the measure directly and needs no
    // subtotal column.
    List<DataItem> categoriesExceptLast = dataItems.subList(0, dataItems.size() - 1);
    for (DataItem category : categoriesExceptLast)
    {
      String subTotalColumnName = dsProcessor.generateDataStepVar(SUBTOTAL_COLUMN_PREFIX
          + category.getResultSetID());
      // Registered so the retained subtotal columns are removed by the last PROC SORT's drop
      // option.
      dropPrefixes.add(SUBTOTAL_COLUMN_PREFIX);
      code.append("\tretain ").append(subTotalColumnName).append(";\n\n");
      code.append("\t");
      code.append("if first.");
      appendCategorySortingReference(code, dsProcessor, category, dropPrefixes);
      code.append(" then ");
      code.append(subTotalColumnName);
      code.append(" = ");
      code.append(dsProcessor.generateDataStepVar(sortingInfo.getSortingMeasure()
          .getResultSetID()));
      code.append(";\n\n");
    }
    return code.toString();
  }

  /**
   * Builds the hierarchical BY list: each category's isDetail flag followed by its value, in axis
   * order, with the sorting measure descending at the end when there is a measure sort. Because
   * the flags sort ascending here, rows flagged 0 come first within each group, and
   * generateSubtotalColumns reads its value from that first row.
   */
  private static String generateHierarchySortByCode(
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
      Collection<String> dropPrefixes) throws GenerationException
  {
    StringBuffer code = new StringBuffer();
    List<DataItem> categories = sortingInfo.getCurrentAxisInformation()
        .getCategoryDataItems();
    for (DataItem category : categories)
    {
      code.append(" ");
      code.append(ISDETAIL_COLUMN_PREFIX);
      code.append(dsProcessor.generateDataStepVar(category.getResultSetID()));
      code.append(" ");
      appendCategorySortingReference(code, dsProcessor, category, dropPrefixes);
    }
    if (sortingInfo.hasMeasureSort())
    {
      code.append(" " + "\n descending ");
      code.append(dsProcessor.generateDataStepVar(sortingInfo.getSortingMeasure()
          .getResultSetID()));
    }
    return code.toString();
  }

  private static void appendOpposingAxisTypeCriteria(StringBuffer dataStep,
      AxisSortingInfo sortingInfo) throws MetadataException, GenerationException
  {
    // Emits a subsetting IF comparing _TYPE_ with a SAS bit-mask literal. In the mask, '.'
    // positions are not tested, so only the opposing-axis bits decide.
    dataStep.append("\n\t").append("if _TYPE_ = '")
        .append(makeOpposingTypeMask(sortingInfo)).append("'b;\n");
  }

  private static void appendIsDetailInfo(StringBuffer dataStep,
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo)
      throws GenerationException
  {

    ROLAPBuilderInformation.AxisInformation axisInfo = sortingInfo
        .getCurrentAxisInformation();
    List<DataItem> categoriesOnAxis = axisInfo.getCategoryDataItems();
    if (categoriesOnAxis.isEmpty())
    {
      return;
    }

    // Each flag is the 0/1 result of comparing _TYPE_ with a mask that tests only that category's
    // bit. Per the emitted comment, it tells detail rows apart from subtotal rows for that
    // category.
    dataStep
        .append("\t/*Generate information about the current row - is it a detail value or a subtotal*/\n");
    // Makes the new numeric flag variables 3 bytes long instead of the default 8, which is enough
    // for 0/1 values.
    dataStep.append("\t").append("length DEFAULT=3;\n");

    for (DataItem dataItem : categoriesOnAxis)
    {
      DataItem category = dataItem;
      dataStep.append("\t");
      dataStep.append(dsProcessor.generateDataStepVar(ISDETAIL_COLUMN_PREFIX
          + category.getResultSetID()));
      dataStep.append("= (_TYPE_ =" + "'");
      // The mask is built over the total category count of the whole query, not just this axis,
      // because _TYPE_ has one bit per category.
      String mask = generateSingleCategoryTypeBitMask(axisInfo
          .getCategoryIndex(category), axisInfo.getROLAPBuilderInformation()
          .getCategoryCount());
      dataStep.append(mask);
      dataStep.append("'b);\n");

    }
  }

  /**
   * Returns a mask string with '1' at the category's position and '.' elsewhere. For example,
   * index 2 of 3 gives ".1.". categoryIndex is 1-based, so index 0 or an index above categoryCount
   * yields all dots.
   */
  private static String generateSingleCategoryTypeBitMask(int categoryIndex,
      int categoryCount)
  {
    char[] chars = new char[categoryCount];
    for (int i = 0; i < categoryCount; i++)
    {
      if (i == categoryIndex - 1) // Category Indexes start at 1 - Type bits start
                                  // at 0
      {
        chars[i] = '1';
      }
      else
      {
        chars[i] = '.';
      }
    }
    return new String(chars);
  }

  /**
   * After the _TYPE_ filter, the opposing categories no longer vary within the kept rows, so they
   * are dropped to leave only the current axis's categories and the measures.
   */
  private static void appendDropOpposingCategories(StringBuffer dataStep,
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo)
      throws GenerationException
  {
    List<DataItem> opposingCategories = sortingInfo.getOpposingAxisInformation()
        .getCategoryDataItems();
    if (opposingCategories.isEmpty())
    {
      return;
    }

    dataStep.append("\t/*only keep the categories on the axis we are sorting on*/\n");
    dataStep.append("\t").append("drop");
    for (DataItem dataItem : opposingCategories)
    {
      String id = dsProcessor.generateDataStepVar(dataItem.getResultSetID());
      dataStep.append(" ").append(id);
    }
    dataStep.append(";\n");
  }

  /**
   * Drops every selected item whose role is not an output role and which no rank result uses. The
   * comment and the DROP keyword are written only once, before the first such item, and the
   * closing semicolon is written only if at least one item was listed.
   */
  private static void appendDropHidden(StringBuffer dataStep,
      RolapDataSelectionProcessor dsProcessor) throws GenerationException
  {
    DataSelection dataSelDrop = dsProcessor.getDataSelection();
    List<SelectedItem> selectedItemsToCheck = dataSelDrop.getSelectedItems();
    int oneDropStat = 0;
    for (int index = 0; index < selectedItemsToCheck.size(); index++)
    {
      SelectedItem selectedItem = selectedItemsToCheck.get(index);
      Role role = selectedItem.getRole();
      DataItem resultItemToCheck = selectedItem.getItem();
      boolean isOutputResultItem = Role.isOutputResultRole(dataSelDrop, role);
      boolean isUsedByRankResultItem = dsProcessor.isUsedByRankResultItem(resultItemToCheck);
      if (!(isOutputResultItem || isUsedByRankResultItem))
      {
        if (oneDropStat == 0)
        {
          dataStep
              .append("   /*drop dataItems that are hidden but used above to perform a join or filter.  They can be used but not seen*/\n");
          dataStep.append("   ").append("drop");
          oneDropStat += 1;
        }
        String id = dsProcessor.generateDataStepVar(resultItemToCheck.getResultSetID());
        dataStep.append(" ").append(id);
      }
    }
    if (oneDropStat > 0)
    {
      dataStep.append(";\n");
    }
  }

  /**
   * For each category that sorts on its formatted value, assigns a _formatted_ variable. It holds
   * the PUT of the raw value with the category's format, or a plain copy when the format is null,
   * blank or "$.". The header comment and its trailing blank line appear only if at least one
   * category needs this.
   */
  private static void appendFormatCategories(StringBuffer dataStep,
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
      Collection<String> dropPrefixes) throws GenerationException
  {
    boolean written = false;
    List<DataItem> categories = sortingInfo.getCurrentAxisInformation()
        .getCategoryDataItems();
    for (DataItem dataItem : categories)
    {
      DataItem category = dataItem;
      if (requiresFormattedSort(category))
      {
        if (!written)
        {
          dataStep
              .append("\t/* format categories which are to be sorted on formatted value */\n");
          written = true;
        }
        dataStep.append("\t");
        appendCategorySortingReference(dataStep, dsProcessor, category, dropPrefixes);
        String format = GenerationUtil.generateFormat(category);

        String id = dsProcessor.generateDataStepVar(category.getResultSetID());

        dataStep.append(" = ");

        boolean useFormat = ((format != null) && (format.trim().length() > 0) && !"$."
            .equals(format));
        if (!useFormat)
        {
          dataStep.append(id);
        }
        else
        {
          dataStep.append(GenerationUtil.generateDataStepPut(id, format));
        }
        dataStep.append(";\n");
      }
    }
    if (written)
    {
      dataStep.append("\n");
    }
  }

  /**
   * Both conditions must hold: the category asks for sorting on formatted values, and its format
   * fits its data type. Otherwise the raw variable is used in sort and first. references.
   */
  private static boolean requiresFormattedSort(DataItem category)
      throws GenerationException
  {
    return GenerationUtil.useFormattedValueForSorting(category)
        && GenerationUtil.isFormatCompatibleWithType(category);
  }

  /**
   * Applies only when a measure sort has non-total criteria values. It emits "if not(<cat>=<value>
   * AND ...) then <measure>=.;", so the measure keeps its value only in rows of the chosen
   * opposing-axis tuple and is missing elsewhere.
   */
  private static void appendOpposingAxisCriteria(StringBuffer dataStep,
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo)
      throws GenerationException
  {
    List<String> sortingCriteriaValues = sortingInfo
        .getNonTotalSortCriteriaValues();
    if (sortingInfo.hasMeasureSort()
        && !sortingInfo.getNonTotalSortCriteriaValues().isEmpty())
    {
      dataStep
          .append("\n\t/* identify a specific column and put missings for values which are really results of empty crossings */\n");
      dataStep.append("\tif not(");
      List<DataItem> categoryList = sortingInfo.getOpposingAxisInformation()
          .getCategoryDataItems();
      ROLAPBuilderInformation rolapInfo = sortingInfo.getRolapBuilderInformation();
      DataSelection ds = rolapInfo.getDataSelection();
      ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(ds);
      BusinessQueryRankFilter tupleRank = filterExaminer.getRowColumnRankFilter();

      List<DataItem> whereTupleCats = new ArrayList<DataItem>();
      List<String> whereTupleValues = new ArrayList<String>();

      // When the opposing axis has no categories and there is a row/column
      // rank filter, the hidden categories may be used for the tuple criteria
      // instead of the (empty) opposing axis categories.
      if ((categoryList.size() == 0) && (tupleRank != null))
      {
        List checkOtherQual = tupleRank.getRankQualifiers();
        List<DataItem> hiddenOnTheSameAxis = rolapInfo.getHiddenCategoryItems();
        // Only use the hidden categories if the rank has more than one qualifier
        // and there is at least one hidden category.
        if ((checkOtherQual.size() > 1) && (hiddenOnTheSameAxis.size() > 0))
        {
          List<DataItem> hiddenCategoryList = new ArrayList<DataItem>();
          for (DataItem dataItem : hiddenOnTheSameAxis)
          {
            DataItem category = dataItem;
            hiddenCategoryList.add(category);
          }

          // getTupleCriteria fills whereTupleCats and whereTupleValues in parallel: entry i of
          // each list forms one comparison below.
          ROLAPStepGenerationUtil.getTupleCriteria(hiddenCategoryList,
              sortingCriteriaValues, whereTupleCats, whereTupleValues);
        }
        else
          ROLAPStepGenerationUtil.getTupleCriteria(categoryList, sortingCriteriaValues,
              whereTupleCats, whereTupleValues);
      }
      else
        ROLAPStepGenerationUtil.getTupleCriteria(categoryList, sortingCriteriaValues,
            whereTupleCats, whereTupleValues);

      for (int i = 0; i < whereTupleCats.size(); i++)
      {
        if (i > 0)
        {
          dataStep.append("AND\n\t       ");
        }
        DataItem itemFound = whereTupleCats.get(i);
        String categoryAlias = dsProcessor.generateDataStepVar(itemFound
            .getResultSetID());
        String format = GenerationUtil.generateFormat(itemFound);
        // Same format test as in appendFormatCategories, so a category is compared on its
        // formatted text whenever it would be sorted on it.
        boolean useFormat = (format != null) && (format.trim().length() > 0)
            && (!format.equals("$."));
        if (useFormat)
        {
          dataStep.append(GenerationUtil.generateDataStepPut(categoryAlias, format));
        }
        else
        {
          dataStep.append(categoryAlias);
        }
        dataStep.append("=").append(
            GenerationUtil.generateQuotedLiteral(whereTupleValues.get(i)));

        dataStep.append(" ");
      }
      String measureId = dsProcessor.generateDataStepVar(sortingInfo.getSortingMeasure()
          .getResultSetID());
      // A line break goes before THEN only when more than one comparison was written, which keeps
      // short conditions on one line.
      dataStep.append(")").append((whereTupleCats.size() > 1 ? "\n\t " : ""))
          .append(" then ").append(measureId).append("=.;" + "\n");
    }
  }

  /**
   * Builds a mask with one character per category of the whole query, in builder order.
   * Current-axis categories get '.', which is not tested. Opposing ones get '1' only when a pure
   * category sort (or a category among the non-total sort criteria) meets a shown, non-hidden
   * output item, and '0' otherwise. For example, [Region on row, Product on column] with row as
   * the current axis and a visible Product under pure category sort gives ".1".
   */
  private static String makeOpposingTypeMask(AxisSortingInfo sortingInfo)
      throws MetadataException, GenerationException
  {
    DataSelection dataSelection = sortingInfo.getDataSelection();
    List<DataItem> nonTotalSortCategories = sortingInfo.getNonTotalSortCategories();
    List<DataItem> hiddenCategories = sortingInfo.getRolapBuilderInformation()
        .getHiddenCategoryItems();
    StringBuffer typeMask = new StringBuffer();
    List<DataItem> categories = sortingInfo.getRolapBuilderInformation()
        .getCategoryItems();
    for (DataItem dataItem : categories)
    {
      DataItem category = dataItem;
      Role categoryRole = dataSelection.getResultItemRole(category);
      boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, categoryRole);
      if (!sortingInfo.getAxisRole().equals(categoryRole)) // Opposing Axis
      {
        if (!sortingInfo.isPureCategorySort()
            && !nonTotalSortCategories.contains(category))
        {
          typeMask.append('0'); // Only the detail for this category is to be kept
        }
        else
        {
          if (isOutputResultItem && !hiddenCategories.contains(category))
          {
            typeMask.append('1'); // allow the subtotals for this category
          }
          else
          // Not shown or hidden
          {
            typeMask.append('0'); // Only the detail for this category is to be kept
          }
        }
      }
      else
      {
        // Ignore the current axis
        typeMask.append('.');
      }

    }
    return typeMask.toString();
  }

  /**
   * Builds a subsetting IF that ORs _TYPE_ tests against the detail mask, then the subtotal masks
   * if the axis shows subtotals, then the grand total mask if it shows grand totals. Rows that
   * match none of them are removed.
   */
  private static String generateTotalFilter(AxisSortingInfo sortingInfo)
  {
    ROLAPBuilderInformation.AxisInformation currentAxisInfo = sortingInfo.getCurrentAxisInformation();
    int categoryCount = sortingInfo.getRolapBuilderInformation().getCategoryCount();
    int[] categoryIndices = currentAxisInfo.getCategoryIndices();

    ArrayList<String> masks = new ArrayList<String>();

    // make detail mask
    masks.add(ROLAPUtil.makeDetailMask(categoryIndices, categoryCount));

    // make total Filters
    if (currentAxisInfo.hasSubTotals())
    {
      masks.addAll(ROLAPUtil.makeSubtotalMasks(categoryIndices, categoryCount));
    }

    if (currentAxisInfo.hasGrandTotals())
    {
      masks.add(ROLAPUtil.makeGrandTotalMask(categoryIndices, categoryCount));
    }

    // generate code
    StringBuffer code = new StringBuffer();
    code.append("\tif ");
    Iterator<String> iter = masks.iterator();
    while (iter.hasNext())
    {
      String mask = iter.next();
      code.append("_type_ = '").append(mask).append("'b");
      if (iter.hasNext())
      {
        code.append(" or ");
      }
    }

    code.append(";\n");
    return code.toString();
  }

  /**
   * Per-axis view of the data selection that answers which sort mode applies. It builds its own
   * builder information and filter examiner from the selection, and the sort criteria are fixed
   * once in the constructor.
   */
  private static class AxisSortingInfo
  {
    private AxisSortingInfo(RolapDataSelectionProcessor dsProcessor, Role axisRole)
        throws MetadataException, GenerationException
    {
      _dataSelection = dsProcessor.getDataSelection();
      _axisRole = axisRole;
      _rolapBuilderInformation = new ROLAPBuilderInformation(_dataSelection);
      _filterExaminer = new ROLAPFilterAndRankExaminer(_dataSelection);

      initializeMeasureSortInfo(axisRole);
    }

    private void initializeMeasureSortInfo(Role axisRole)
        throws GenerationException, MetadataException
    {
      // An explicit measure sort comes from the selection's sort criteria for this axis. A rank
      // filter is only used as the source when neither a measure nor a category sort is explicit.
      List<Object> explicitSortCriteria = _dataSelection.getSortCriteria(axisRole);
      if (explicitSortCriteria.isEmpty())
      {
        _hasExplicitMeasureSort = false;
      }
      else
      {
        _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation,
            explicitSortCriteria);
        _hasExplicitMeasureSort = true;
      }

      //
      // if no explicit sort, then initialize based on filter info
      //

      if (_filterExaminer.hasRank(axisRole) && !hasExplicitSort())
      {
        // A row/column rank supplies all its qualifiers as tuple criteria. A subtotal rank
        // supplies only its measure. If neither exists, _sortCriteria stays null and the axis has
        // no measure sort.
        if (_filterExaminer.getRowColumnRankFilter() != null)
        {
          List rankQualifiers = _filterExaminer.getRowColumnRankFilter()
              .getRankQualifiers();
          _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation,
              rankQualifiers);
        }
        else if (_filterExaminer.getSubtotalRankFilter() != null)
        {
          _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation,
              Collections.singletonList(_filterExaminer.getMeasureInRank()));
        }
      }
    }

    private List<DataItem> getNonTotalSortCategories() throws MetadataException,
        GenerationException
    {
      return (_sortCriteria == null ? Collections.<DataItem> emptyList()
          : _sortCriteria.getCategoriesWithNonTotalValueCriteria());
    }

    /**
     * True when neither the innermost nor the outer categories sort on the measure, so the
     * single-sort path in addAxisTuples applies.
     */
    private boolean isPureCategorySort()
    {
      return !isInnerMostCategoryMeasureSorted() && isOuterCategorySort();
    }

    /**
     * With a measure sort, the innermost category sorts on the measure unless it has its own sort
     * direction. In that case the OLAP sort-precedence query property decides. Without a measure
     * sort it is always false.
     */
    private boolean isInnerMostCategoryMeasureSorted()
    {
      boolean measureSort = false;
      if (hasMeasureSort())
      {
        List<DataItem> categories = getCurrentAxisInformation().getCategoryDataItems();
        DataItem innerMostCategory = (categories.isEmpty() ? null : categories.get(categories.size()-1));
        if (hasExplicitSortOrder(innerMostCategory))
        {
          // inner-most sort order specified
          // -- take global precedence flag into effect
          boolean measureSortPrecedence = _dataSelection
              .getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
          measureSort = measureSortPrecedence;
        }
        else
        {
          // no explicit order for inner-most category
          measureSort = true;
        }

      }
      return measureSort;
    }

    private static boolean hasExplicitSortOrder(DataItem category)
    {
      return !category.getSortDirection().equals(DataItemActionType.SORT_NONE);
    }

    private ROLAPBuilderInformation getRolapBuilderInformation()
    {
      return _rolapBuilderInformation;
    }

    private ROLAPBuilderInformation.AxisInformation getCurrentAxisInformation()
    {
      return _rolapBuilderInformation.getAxisInformation(getAxisIndex());
    }

    private ROLAPBuilderInformation.AxisInformation getOpposingAxisInformation()
    {
      // Mirror of getAxisIndex: the column axis (0) is opposed by 1, and any other role by 0.
      int opposingAxisIndex = (_axisRole.equals(Role.COLUMN) ? 1 : 0);
      return _rolapBuilderInformation.getAxisInformation(opposingAxisIndex);
    }

    private Role getAxisRole()
    {
      return _axisRole;
    }

    private DataSelection getDataSelection()
    {
      return _dataSelection;
    }

    private boolean isSortApplicable()
    {
      ROLAPBuilderInformation.AxisInformation axisInfo = _rolapBuilderInformation.getAxisInformation(getAxisIndex());
      return (axisInfo.getCategoryCount() > 0);
    }

    private int getAxisIndex()
    {
      return (_axisRole.equals(Role.COLUMN) ? 0 : 1);
    }

    private boolean hasExplicitCategorySort()
    {
      List<DataItem> categories = getCurrentAxisInformation().getCategoryDataItems();
      Iterator<DataItem> iter = categories.iterator();
      while (iter.hasNext())
      {
        DataItem category = iter.next();
        boolean hasExplicitSort = !category.getSortDirection().equals(
            DataItemActionType.SORT_NONE);
        if (hasExplicitSort)
        {
          return true;
        }
      }
      return false;
    }

    private boolean hasExplicitMeasureSort()
    {
      return _hasExplicitMeasureSort;
    }

    private boolean hasExplicitSort()
    {
      return hasExplicitMeasureSort() || hasExplicitCategorySort();
    }

    private DataItem getSortingMeasure()
    {
      if (_sortCriteria == null)
      {
        return null;
      }
      return _sortCriteria.getMeasure();
    }

    private boolean hasMeasureSort()
    {
      return (getSortingMeasure() != null);
    }

    /**
     * For an explicit sort, only SORT_HIERARCHICAL_DESCENDING on this axis counts as descending.
     * For a rank-derived sort, the direction comes from the rank examiner.
     */
    private boolean isMeasureSortDescending()
    {
      boolean returnValue = false;
      if (hasExplicitMeasureSort()) // Explicit Sort Values
      {
        if (_dataSelection.getSortDirection(_axisRole).equals(
            BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING))
        {
          returnValue = true;
        }
      }
      else
      {
        returnValue = _filterExaminer.isSortDescending();
      }
      return returnValue;
    }

    private List<String> getNonTotalSortCriteriaValues()
    {
      return (_sortCriteria == null ? Collections.<String> emptyList() : _sortCriteria
          .getNonTotalCriteriaValues());
    }

    /**
     * Decides whether outer categories sort on their own values. If a category has an explicit
     * direction, category sort wins unless an explicit measure sort has precedence. If no category
     * has an explicit direction, any measure sort, explicit or rank-derived, replaces it.
     */
    private boolean isOuterCategorySort()
    {
      boolean measureSortPrecedence = _dataSelection
          .getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);

      boolean performCategorySort = true;
      if (hasExplicitCategorySort())
      {
        if (hasExplicitMeasureSort() && measureSortPrecedence)
        {
          performCategorySort = false;
        }
      }
      else if (hasMeasureSort())
      {
        performCategorySort = false;
      }
      return performCategorySort;
    }

    private ROLAPFilterAndRankExaminer _filterExaminer;

    private ROLAPBuilderInformation _rolapBuilderInformation;

    /**
     * Null when the axis has neither explicit measure sort criteria nor a usable rank filter;
     * hasMeasureSort and the criteria getters rely on that.
     */
    private AxisTupleCriteria _sortCriteria;

    private DataSelection _dataSelection;

    private Role _axisRole;

    /**
     * Set only from explicit sort criteria, so a rank-derived _sortCriteria leaves it false.
     */
    private boolean _hasExplicitMeasureSort;

  }

  /**
   * Totals are placed last for every total location except top-row/left-column, which puts them
   * first.
   */
  private static boolean areTotalsAtBottomAndRightSide(
      RolapDataSelectionProcessor dsProcessor)
  {
    BusinessQueryTotalLocationType totalLocation = dsProcessor
        .getActualDataSelection().getTotalLocation();
    boolean totalsAtEnd = true;
    if (totalLocation == BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT)
    {
      totalsAtEnd = false;
    }
    return totalsAtEnd;
  }

  /**
   * Adds a category's isDetail flag as a BY key. With "descending", rows flagged 1 come before
   * rows flagged 0, which puts totals last. Without it, totals come first.
   */
  private static void appendSortDetailsVsTotals(StringBuffer code,
      RolapDataSelectionProcessor dsProcessor, DataItem category,
      boolean totalsAtEnd, Collection<String> dropPrefixes)
      throws GenerationException
  {
    String categoryId = category.getResultSetID();
    String isDetailColumnName = dsProcessor.generateDataStepVar(ISDETAIL_COLUMN_PREFIX
        + categoryId);
    dropPrefixes.add(ISDETAIL_COLUMN_PREFIX);

    if (totalsAtEnd)
    {
      code.append("descending ");
    }
    code.append(isDetailColumnName);
  }

  private static void appendCategoryItemSortCriteria(StringBuffer code,
      RolapDataSelectionProcessor dsProcessor, DataItem category,
      Collection<String> dropPrefixes) throws GenerationException
  {
    if (category.getSortDirection().equals(DataItemActionType.SORT_DESCENDING))
    {
      code.append("descending ");
    }
    appendCategorySortingReference(code, dsProcessor, category, dropPrefixes);
  }

  /**
   * Sorts an outer category on its retained subtotal column, in the measure's direction, so whole
   * groups are ordered by their subtotal value.
   */
  private static void appendSortByMeasureSubtotal(StringBuffer code,
      RolapDataSelectionProcessor dsProcessor, DataItem category,
      AxisSortingInfo sortingInfo, Collection<String> dropPrefixes)
      throws GenerationException
  {
    String categoryId = category.getResultSetID();

    if (sortingInfo.isMeasureSortDescending())
    {
      code.append("descending ");
    }
    String subTotalColumnName = dsProcessor.generateDataStepVar(SUBTOTAL_COLUMN_PREFIX
        + categoryId);
    dropPrefixes.add(SUBTOTAL_COLUMN_PREFIX);
    code.append(subTotalColumnName);
  }

  /**
   * Sorts the innermost category on the measure itself. The caller guarantees the measure is
   * non-null.
   */
  private static void appendSortByMeasure(StringBuffer code,
      RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo)
      throws GenerationException
  {
    DataItem measure = sortingInfo.getSortingMeasure();
    if (sortingInfo.isMeasureSortDescending())
    {
      code.append("descending ");
    }

    String measureId = measure.getResultSetID();
    String measureColumnName = dsProcessor.generateDataStepVar(measureId);
    code.append(measureColumnName);
  }

}
