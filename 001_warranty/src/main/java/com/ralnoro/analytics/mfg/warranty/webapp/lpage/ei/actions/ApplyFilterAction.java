package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that applies a column filter to the emerging issues alerts table.
 */
public class ApplyFilterAction extends BaseEIAction {
  /**
   * Default constructor
   */
  public ApplyFilterAction() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
   *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    //Load the category details.
    try {
      // When a run group and its table are found, loading calls performOperationOnTableProxy, so
      // the filter is applied inside this call. Any failure, including the filter's own messages,
      // goes to STANDARD_ERROR with the exception stored in "standardException".
      loadEIOrganizationGroupDetails(request);
    } catch(Exception e) {
      request.setAttribute("standardException", e);
      return mapping.findForward("STANDARD_ERROR");
    }
    return mapping.findForward("STANDARD_DISPLAY");
  }

  /**
   * Performs operation on the table proxy.
   * @param request - The HttpServletRequest.
   * @param tableProxy - The table proxy.
   * @throws WarrantyException thrown if there is a problem performing the operations.
   */
  protected void performOperationOnTableProxy(HttpServletRequest request, TableProxy tableProxy) throws WarrantyException {
    // Hook the base class calls before it reads the metadata and row count, so the table model it
    // builds already reflects this filter.
    applyFilter(request, tableProxy);
  }

  /**
   * Performs operation on the table proxy.
   * @param request - The HttpServletRequest.
   * @param tableProxy - The table proxy.
   * @throws WarrantyException thrown if there is a problem performing the operations.
   */
  private void applyFilter(HttpServletRequest request, TableProxy tableProxy) throws WarrantyException {
    // The column is resolved first because its validator checks the text, and the option decides
    // how the text is split. Every lookup throws before the proxy's filter is touched.
    TableColumnMetadata columnMetadata = getTableColumnMetadata(request, tableProxy);
    SearchOption searchOption = getColumnSearchOption(request);
    List words = getWords(request, searchOption, columnMetadata);
    applyFilter(request, tableProxy, columnMetadata, searchOption, words);
  }

  /**
   * Performs operation on the table proxy.
   * @param request - The HttpServletRequest.
   * @param tableProxy - The table proxy.
   * @throws WarrantyException thrown if there is a problem performing the operations.
   */
  private void applyFilter(HttpServletRequest request, TableProxy tableProxy, TableColumnMetadata columnMetadata, SearchOption searchOption, List words) throws WarrantyException {
    // Starts from the proxy's current filter, so entries already on it are passed back to
    // applyFilter together with the new one. A new filter is created only when none is set.
    TableFilter filter = tableProxy.getFilter();
    if (filter == null) {
      filter = new TableFilter();
    }
    filter.addColumnSearchEntry(columnMetadata, searchOption, words );
    tableProxy.applyFilter(filter);
  }

  /**
   * Returns the filter words from the value specified in the request considering the search options.
   * @param request - The HttpServletRequest.
   * @param searchOption - The selected search option.
   * @param columnMetadata
   * @return Returns the list of words.
   * @throws WarrantyException thrown if there is a problem performing the operations.
   */
  private List getWords(HttpServletRequest request, SearchOption searchOption, TableColumnMetadata columnMetadata) throws WarrantyException {
    // Text that is null or only whitespace skips validation and yields no words. A word option
    // whose text is only separators, such as " ,;", also leaves the list empty. Both cases end in
    // the empty-search message.
    List words = new ArrayList();
    String value = getValue(request, "eiFilterColumnCriteria");
    if (value != null && value.trim().length() > 0) {
      // The whole untrimmed text is validated before it is split into words.
      validate(value, columnMetadata, request);
      addWords(searchOption, value, words);
    }
    if (words.isEmpty()) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.empty.search.text.txt", request));
    }
    return words;
  }
  
  /**
   * Add the words into the list.
   * @param searchOption
   * @param value
   * @param words
   */
  private void addWords(SearchOption searchOption, String value, List words) {
    // Word options split on single spaces, commas and semicolons. Adjacent separators give empty
    // tokens, which are dropped. For example, "brake, pad;;noise" gives [brake, pad, noise]. Kept
    // tokens are not trimmed. Every other option keeps the whole text, trimmed, as one word.
    if (SearchOption.CONTAINS_ONE_OR_MORE_WORDS.equals(searchOption) || SearchOption.CONTAINS_ALL_THE_WORDS.equals(searchOption) || SearchOption.STARTS_WITH_ONE_OR_MORE_WORDS.equals(searchOption) || SearchOption.ENDS_WITH_ONE_OR_MORE_WORDS.equals(searchOption) || SearchOption.NOT_CONTAINING_ANY_WORDS.equals(searchOption) || SearchOption.NOT_CONTAINING_ALL_WORDS.equals(searchOption)) {
      String[] tokens = value.split("[ ,;]");
      for (int count = 0; count < tokens.length; count++) {
        if (tokens[count] != null && tokens[count].trim().length() > 0) {
          words.add(tokens[count]);
        }
      }
    } else {
      words.add(value.trim());
    }
  }

  /**
   * Validates the column value against the parameter column values.
   * @param columnMetadata
   * @param value
   * @throws WarrantyException
   */
  private void validate(String value, TableColumnMetadata columnMetadata, HttpServletRequest request) throws WarrantyException {
    try {
      // A column without a validator accepts any text. Any exception from parseValue becomes the
      // invalid-value message, naming the column's label, or its name when the label is empty.
      InputFieldValidator validator = columnMetadata.getValidator();
      if (validator != null) {
        validator.parseValue(value); //Assuming parseValue also does validation.
      }
    } catch(Exception e) {
      String arg = AppUtilShared.isEmpty(columnMetadata.getLabel()) ? columnMetadata.getName(): columnMetadata.getLabel();
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.invalid.column.value.fmt", new Object[] { arg }, request));
    }   
  }

  /**
   * Returns the column search option selected by the user.
   * @param request - The HttpServletRequest.
   * @return Returns the selected search option.
   */
  private SearchOption getColumnSearchOption(HttpServletRequest request) throws WarrantyException{
    SearchOption option = null;
    String optionValue = getValue(request, "eiFilterColumnOperation");
    if (optionValue == null) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.empty.search.operation.txt", request));     
    }
    
    // -1 is both the fallback and the rejection value, so an input of "-1" is rejected like text
    // that is not a number. The value must then match the ordinal of a free-text or integer search
    // option.
    int ordinalValue = getInt(optionValue, -1);
    if (ordinalValue == -1) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.invalid.search.operation.fmt", new Object[] { optionValue }, request));     
    }
    
    option = getColumnSearchOption(ordinalValue);
    if (option == null) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.search.operation.not.found.fmt", new Object[] { new Integer(ordinalValue) }, request));     
    }
    return option;
  }

  /**
   * Returns the table column meta data.
   * @param request - The HttpServletRequest.
   * @param tableProxy - The table proxy.
   * @return Returns the table column meta data.
   */
  private TableColumnMetadata getTableColumnMetadata(HttpServletRequest request, TableProxy tableProxy) throws WarrantyException{
    TableColumnMetadata columnMeta = null;
    // Zero-based index into the table metadata columns. A missing parameter, a value of -1 and an
    // index with no column each throw; the last two share one message.
    String columnIndexValue = getValue(request, "eiFilterColumnIndex");

    if (columnIndexValue == null) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.empty.column.label.index.txt", request));      
    }

    TableMetadata tableMetadata = tableProxy.getTableMetadata();
    int columnIndex = getInt(columnIndexValue, -1);
    if (columnIndex == -1) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.invalid.column.label.index.fmt", new Object[] { columnIndexValue }, request));      
    }

    columnMeta = getTableColumnMetadata(tableMetadata, columnIndex);
    if (columnMeta == null) {
      throw new WarrantyException(WebUtil.getStringResource("ApplyFilterAction.invalid.column.label.index.fmt", new Object[] { columnIndexValue }, request));      
    }
    return columnMeta;
  }
  
  /**
   * Returns the table column meta data for the specified zero based index
   * @param tableMetadata
   * @param columnIndex
   * @return Returns the table column meta data for the specified zero based index.
   */
  private TableColumnMetadata getTableColumnMetadata(TableMetadata tableMetadata, int columnIndex) {
    return tableMetadata.getColumnMetadata(columnIndex);
  }
}
