package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.expr.ParseExpressionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 *  Tokenizes a String into a list of ExpressionIdentifiers.
 *  
 *  Developer Notes:
 *    As this parse is a finite state machine.  Only a few state transitions are valid.
 *    For instance, a 'quote' state is never set to a 'resource' state.  Additionally, the 
 *    buffer is dependent upon the 'state'.  If the state is set to quote then the buffer
 *    will be used to stored the quoted String.
 *    
 *    From the initial state the parser can move into the quote, escape, resource,
 *    prompt resource, physical resource and OLAP member states.  An escape returns
 *    to the previous state; all other states return to the initial state.
 */
class StringExpressionTokenizer{

    /**
     * Values held by _state and _prevState.
     */
    private static final int INITIAL_STATE           = 0;
    private static final int QUOTE_STATE             = 1;
    private static final int RESOURCE_STATE          = 2;
    private static final int ESCAPE_STATE            = 3;
    private static final int PROMPT_RESOURCE_STATE   = 4;
    private static final int OLAP_MEMBER_STATE       = 5;
    private static final int PHYSICAL_RESOURCE_STATE = 6;

    private static final String[] STATES = new String[] {" Expression "
                                                        , " Quote "
                                                        , " Resource "
                                                        , " Escape "
                                                        , " PromptResource"
                                                        , " OlapMember"};

    private String _expression;
    /* State Specific Instance Variables that are NOT Buffer */
    private boolean              _inSingleQuotedString;
    private boolean              _inDoubleQuotedString;

    private int                  _state;                  /* Current State.  One of the XXX_STATE constants */
    /**
     * Escape returns here on its closing "-->".
     */
    private int                  _prevState;              /* One State Ago.  One of the XXX_STATE constants */
    /**
     * After a nested '.', this holds the segment just parsed, which becomes the parent of the next
     * segment.
     */
    private ResourceIdentifier   _resource;               /* Current Resource.  Could have a Parent Resource */
    /**
     * Built just before addIdentifierToList, which picks this, _escapeIdentifier or _resource by
     * _state.
     */
    private OlapMemberIdentifier _olapMember;

    private EscapeIdentifier     _escapeIdentifier;

    private StringBuffer         _buffer;                 /* State Specific Buffer to store partial identifiers */

    /* Parser Specific Instance Variables */
    private int                       _index;              /* Index to current char */

    /**
     * Index where the current state was entered, after any opening delimiter was consumed. It is
     * reported in errors and passed as the start index of resources.
     */
    private int                       _stateIndex;
    private ExpressionIdentifierList  _exprList;           /* Expression Identifiers */
    private ExpressionErrors          _errors;

    static ExpressionIdentifierList tokenizeExpression(String expression)
    throws ParseExpressionException{

        // An empty string is accepted and yields an empty list.
        if(expression == null)
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("Utils.NullObj.txt"));

        // A new instance per call, so no parse state carries over between calls.
        return ( new StringExpressionTokenizer(expression) ).tokenizeExpression();
    }

    private StringExpressionTokenizer(String expression){

        _expression = expression;
        _errors     = new ExpressionErrors();
    }

    /**
     * Traversing the expression from the left to right.
     * Iterate from the start of the expression to the end, decoding the expression as it is traversed.  
     * The expression is traversed taking in account for the state of things such as quotes, escapes and resources.
     * 
     * @return A list of ExpressionIdentifiers
     * @throws ParseExpressionException
     */

    private ExpressionIdentifierList tokenizeExpression() throws ParseExpressionException{

        // Traverse the string, changing states accordingly
        char cur;                            // current Char

        char lookAhead;                      // for some lookahead (ie) avoid state transitions

        resetBuffer();

        _exprList = new ExpressionIdentifierList();

        goToInitialState();

        _index = 0;

        // Helpers that recognise multi-character delimiters move _index to the last character they
        // consumed. The _index++ at the end of each pass then steps past it.
        while(_index < _expression.length()){

            cur = getChar(_index);

            // '\0' marks that there is no next character.
            lookAhead = (_index < _expression.length() - 1) ? getChar(_index + 1) : '\0';

            switch(_state){

            case INITIAL_STATE: // Processing Outside of a Quote or Resource

                processInInitialState(cur);
                break;

            case QUOTE_STATE: // Processing Within a Quote
                processInQuoteState(cur);               
                break;

            case PROMPT_RESOURCE_STATE:
            case RESOURCE_STATE:
            case PHYSICAL_RESOURCE_STATE:
                processInResourceState(cur, lookAhead);
                break;

            case ESCAPE_STATE:
                processInEscapeState(cur);
                break;
            case OLAP_MEMBER_STATE:

                processInOlapMemberState(cur);                
                break;

            default:

            }

            _index++;            
        }

        // Any state other than the initial one means an unclosed quote, resource or member
        if(_state == INITIAL_STATE){

            // Flushes trailing plain text.
            addIdentifierToList();
        }else{

            throw generateBadlyFormedException();
        }

        return _exprList;
    }

    /**
     * The first matching check wins, and a matching check has already advanced _index past its
     * delimiter. Plain text collected so far is committed before any delimited token starts.
     */
    private void processInInitialState(char cur){

        if(isStartEscapeSequence(cur)){

            addIdentifierToList();
            goToEscapeState();
        }
        else if(isStartOfQuote(cur)){ // Found Quote or Resource, Close Prev 

            addIdentifierToList();
            goToQuoteState(cur);  // Change State to Quote
            // The quote characters are kept in the token's text.
            getBuffer().append(cur);   // Append Quote to Buffer
        }
        else if(isStartOfResource(cur)){ // Found Quote or Resource, Close Prev 

            addIdentifierToList();
            // _index already sits on the last char of "<<" or "<<[", so the opening bracket is not
            // part of the name.
            goToResourceState(StringExpressionTokenizer.RESOURCE_STATE);
        }
        else if(isStartOfPromptResource()){ // Found Quote or Resource, Close Prev  

            addIdentifierToList();
            goToPromptResourceState();
        }
        else if(isStartOfPhysicalResource()){ // Found Quote or Resource, Close Prev  

            addIdentifierToList();
            goToPhysicalResourceState();
        }
        else if(isStartOfOlapMember(cur)){ // Found Quote or Resource, Close Prev        

            addIdentifierToList();
            goToOlapMemberState();      // Change State to OlapMember
            // Unlike resources, OLAP member text keeps its brackets.
            getBuffer().append(cur);    // Append '[' to Buffer
        }
        else{

            getBuffer().append(cur);   // Append the Character to Prev
        }
    }

    private void processInQuoteState(char cur){

        // There is no escaping inside quotes; the first matching quote always closes.
        if(isEndOfQuote(cur)){ // Found Closing Quote, Change to Init State

            getBuffer().append(cur);  // Append Quote to Buffer            
            addIdentifierToList();
            // In quote state this merges the quoted text into a preceding string identifier, if
            // there is one.
            goToInitialState(); // All Quotes Must Be Closed

        }else{

            getBuffer().append(cur);
        }
    }

    private void processInResourceState(char cur, char lookAhead) throws ParseExpressionException{

        // The closing ">>" is tested before nesting, and nesting before the "<<" error.
        if(isEndOfResource(cur)){

            // For "Prompt::<<[somePrompt]>>" this runs at the ']' (index 21), with _index already
            // moved to 23. The identifier spans 10..23.
            _resource = createResource();
            addIdentifierToList();
            _resource = null;
            goToInitialState(); // All Resources Must Be Closed
        }
        else if(!isInPromptResourceState() && isNestedResource(cur)){ // prompts cannot be nested

            // The finished segment becomes the parent of the next. Only the last segment reaches
            // the list.
            _resource = createResource();
            resetBuffer();
        }
        else if(isInvalidInResource(cur, lookAhead)){ 

            throw generateInvalidResourceError();
        }
        else{

            getBuffer().append(cur);
        }
    }

    private ResourceIdentifier createResource() throws ParseExpressionException{

        String resourceString = getBuffer().toString();

        // "<<>>", "<<  >>" or "<<a..b>>" reach here with a blank buffer.
        if(resourceString == null || resourceString.trim().length() == 0)
            throw generateInvalidResourceError();

        ResourceIdentifier rval;

        if(isInPromptResourceState()){
            // Prompt resources never get a parent.
            rval = new PromptResourceIdentifier(null, resourceString, _stateIndex, _index);
        }
        else if(isInPhysicalResourceState()){
            rval = new PhysicalResourceIdentifier(_resource, resourceString, _stateIndex, _index);
        }
        else{
            rval = new ResourceIdentifier(_resource, resourceString, _stateIndex, _index);
        }
        return rval;
    }

    private void processInOlapMemberState(char cur) throws ParseExpressionException {

        if(isEndOfOlapMember(cur)){

            // ']' followed by ".[" continues the same member, so "[D1].[H1].[M1]" becomes one
            // identifier and ".someOperator" stays plain text.
            if(isNestedOlapMember()){
                getBuffer().append(cur);
            }else{
                getBuffer().append(cur);
                _olapMember = new OlapMemberIdentifier(getBuffer().toString());
                addIdentifierToList();
                goToInitialState(); // All Members Must Be Closed
            }
        }else{

            getBuffer().append(cur);
        }
    }

    private void processInEscapeState(char cur){

        // Escape content is not interpreted: quotes, "<<" and '[' inside it are kept as literal
        // text.
        if(isEndEscapeSequence(cur)){ //Found End Sequence

            _escapeIdentifier = EscapeIdentifier.getInstance(getBuffer().toString());
            addIdentifierToList();
            // Escapes are only entered from the initial state, so this returns there.
            goToPreviousState();
        }
        else{

            getBuffer().append(cur);
        }
    }

    private void addIdentifierToList(){

        // Each committed token carries the object built for its state.
        if(isInResourceState()){
            _exprList.add(_resource); //Commit the Current Resource
        }
        else if(_state == OLAP_MEMBER_STATE){

            _exprList.add(_olapMember);   
        }
        else if(_state == ESCAPE_STATE){

            _exprList.add(_escapeIdentifier);  
        }
        else{

            ExpressionIdentifier prev = null;

            if(_exprList.size() > 0){
                prev = _exprList.get(_exprList.size()-1);
            }

            // Consecutive quoted and plain text fuse into one StringIdentifier.
            if(prev != null && prev.isString()){
                ((StringIdentifier)prev).append(getBuffer().toString());
            }
            else if(getBuffer().length() != 0){ // Not in String Constant
                _exprList.add(new StringIdentifier(getBuffer().toString()));
            }
        }
    }

    private boolean isStartEscapeSequence(char cur){

        boolean rval     = false;
        // All four chars of "<!--" must lie within the expression.
        int     lookAheadIndex = _index + 3;

        if(!isIndexOutOfBounds(lookAheadIndex)){

            char    lookAhead1 = getChar(_index + 1);
            char    lookAhead2 = getChar(_index + 2);
            char    lookAhead3 = getChar(_index + 3);

            if('<' == cur && '!' == lookAhead1 && '-' == lookAhead2 && '-' == lookAhead3){
                // Leaves _index on the last '-'; for "<!--" at 0, the loop resumes at 4.
                _index = _index + 3;
                rval = true;
            }
        }

        return rval;
    }

    private boolean isEndEscapeSequence(char cur){

        boolean rval = false;
        int lookAheadIndex = _index + 2;

        if(!isIndexOutOfBounds(lookAheadIndex)){

            char    lookAhead1 = getChar(_index + 1);
            char    lookAhead2 = getChar(_index + 2);

            if('-' == cur && '-' == lookAhead1 && '>' == lookAhead2){
                _index = _index + 2;
                rval = true;
            }
        }

        return rval;
    }

    /**
     * Checks to see if there is a nested resource.
     * 
     * Cases possible:
     *   1. <<table>>.
     *   2.   ].
     *   3. <<.[
     * 
     * If it is a nested resource then increment the main variable _index and 
     * indicate to the calling method that it is true.
     */
    private boolean isNestedResource(char cur) throws ParseExpressionException{

        // For "<<[id1].[id2]>>" at ']' (6): '.' at 7 and '[' at 8 give increment 2, so _index
        // becomes 8 and parsing resumes at 'i'. A bare '.' with no following '[' consumes only
        // itself.
        int increment  = 0;
        int lookAheadIndex = _index;

        if(cur == ']'){
            lookAheadIndex++;
        }

        boolean rval = false;
        if(!isIndexOutOfBounds(lookAheadIndex)){

            char    lookAhead1 = getChar(lookAheadIndex);
            if(isDottedResource(lookAhead1)){
                rval = true;
                if(lookAheadIndex == _index + 1){
                    increment++;
                }

                lookAheadIndex++;

                if(!isIndexOutOfBounds(lookAheadIndex)){

                    char    lookAhead2 = getChar(lookAheadIndex);
                    if('[' == lookAhead2){
                        increment++;                                                          
                    }
                }
                _index += increment;
            }
        }

        return rval;
    }

    /**
     * Checks to see if an OLAP member has been nested, as
     * it may be if:
     * 
     *      1. [table].[col]
     */
    private boolean isNestedOlapMember() throws ParseExpressionException{

        // True only for "].[": the '.' and '[' stay in the member text.
        boolean rval = false;
        int     lookAheadIndex1 = _index + 1;

        if(!isIndexOutOfBounds(lookAheadIndex1)){
            char lookAhead1 = getChar(lookAheadIndex1);

            if(isDottedOlapMember(lookAhead1)){

                int lookAheadIndex2 = lookAheadIndex1 + 1;

                if(!isIndexOutOfBounds(lookAheadIndex2)){
                    char lookAhead2 = getChar(lookAheadIndex2);

                    if(isStartOfOlapMember(lookAhead2)){
                        rval = true;
                    }
                }
            }
        }
        return rval;
    }

    /**
     * Checks to see if we have <code>Prompt::<<</code>
     */
    private boolean isStartOfPromptResource(){

        String prompt = "prompt::";
        return isStartOfQualifiedResource(prompt);
    }

    /**
     * Checks to see if we have <code>physical::<<</code>
     */
    private boolean isStartOfPhysicalResource(){

        String physical = "physical::";
        return isStartOfQualifiedResource(physical);
    }

    private boolean isStartOfQualifiedResource(String qualifier){
        int length = qualifier.length();
        boolean rval = true;

        // true means the qualifier match ignores case.
        rval = _expression.regionMatches(true, _index, qualifier, 0, length);

        if(rval){
            int oldIndex = _index;
            _index += length;
            char cur = isIndexOutOfBounds(_index) ? '\0' : getChar(_index);

            // A qualifier not followed by "<<" is plain text, so _index is restored.
            if(!isStartOfResource(cur)){
                _index = oldIndex;
                rval = false;
            }
        }
        return rval;
    }

    private boolean isStartOfOlapMember(char ch){
        return (ch == '[');
    }

    /* Checks the position index to see if 
     * it is a . for a resource
     * 
     * @return boolean
     */
    private boolean isDottedResource(char cur){

        return ('.' == cur);
    }

    /* Checks the position index.index to see if 
     * it is a . OLAP member
     * 
     * @return boolean
     */
    private boolean isDottedOlapMember(char cur){

        return ('.' == cur);
    }

    private boolean isEndOfResource(char cur){

        int increment  = 0;

        // Accepts ">>" or "]>>". _index moves to the second '>', so a closing ']' is dropped from
        // the name. A ']' with no ">>" after it falls through to the nesting check or the buffer.
        int lookAheadIndex = _index;

        if(cur == ']'){
            lookAheadIndex++;
        }

        boolean rval = false;

        if(!isIndexOutOfBounds(lookAheadIndex)){

            char    lookAhead1 = getChar(lookAheadIndex);

            if('>' == lookAhead1){

                if(lookAheadIndex == _index + 1){
                    increment++;
                }

                lookAheadIndex = lookAheadIndex + 1;

                if(!isIndexOutOfBounds(lookAheadIndex)){

                    char    lookAhead2 = getChar(lookAheadIndex);

                    if('>' == lookAhead2){
                        increment++;
                        // _index moves only on a full match.
                        _index = _index + increment;
                        rval = true;
                    }
                }
            }
        }

        return rval;
    }

    private boolean isEndOfOlapMember(char cur){

        return (']' == cur);
    }    

    private boolean isStartOfQuote(char cur){

        return ('\'' == cur || '"' == cur);
    }


    private boolean isStartOfResource(char cur){

        // "<<" moves _index by 1 and "<<[" by 2. For "<<[id1]" at 0, parsing resumes at index 3.
        if(cur != '<') return false;

        boolean rval = false;
        int     lookAheadIndex1 = _index + 1;

        if(!isIndexOutOfBounds(lookAheadIndex1)){

            char    lookAhead1 = getChar(lookAheadIndex1);

            if('<' == lookAhead1){
                rval = true;
                _index++;

                int lookAheadIndex2 = lookAheadIndex1 + 1;

                if(!isIndexOutOfBounds(lookAheadIndex2)){

                    char    lookAhead2 = getChar(lookAheadIndex2);

                    if('[' == lookAhead2){
                        _index++;
                    }
                }
            }
        }

        return rval;
    }

    /**
     * We are in a Resource and we have encountered a '<<'
     * This means that we did not have a proper nested 
     * resource.
     * 
     * Ie, <<foo.<<bar>>
     * 
     */
    private boolean isInvalidInResource(char cur, char lookAhead){

        // Any "<<" inside an open resource is rejected rather than nested.
        return (('<' == cur && '<' == lookAhead));
    }

    private boolean isInPromptResourceState(){

        return (_state == StringExpressionTokenizer.PROMPT_RESOURCE_STATE);
    }

    private boolean isInPhysicalResourceState(){

        return (_state == StringExpressionTokenizer.PHYSICAL_RESOURCE_STATE);
    }

    private boolean isInResourceState(){

        return ((_state == StringExpressionTokenizer.RESOURCE_STATE) ||
                isInPromptResourceState() || isInPhysicalResourceState());
    }

    private boolean isEndOfQuote(char cur){

        boolean rval = false;

        if(_inSingleQuotedString && cur == '\''){

            rval = true;
        }
        else if(_inDoubleQuotedString && cur == '"'){

            rval = true;
        }

        return rval;
    }

    private void goToInitialState(){

        // Only the escape state reads _prevState.
        _prevState = _state;
        _state = INITIAL_STATE;
        _stateIndex = _index;
        resetBuffer();
    }

    /**
     * Swaps, so a second call would return to the escape state.
     */
    private void goToPreviousState(){
        int tmp = _state;
        _state = _prevState;
        _prevState = tmp;
        _stateIndex = _index;
        resetBuffer();
    }

    private void goToQuoteState(char cur){

        _prevState = _state;
        _state = QUOTE_STATE;
        _stateIndex = _index;

        if(cur == '\''){
            _inSingleQuotedString = true;
            _inDoubleQuotedString = false;
        }
        else if(cur == '"'){
            _inDoubleQuotedString = true;
            _inSingleQuotedString = false;
        }

        resetBuffer();
    }

    private void goToEscapeState(){

        _prevState = _state;
        _state = ESCAPE_STATE;
        _stateIndex = _index;
        resetBuffer();
    }

    private void goToResourceState(int state){

        _prevState = _state;
        _state = state;
        _stateIndex = _index;
        _resource = null;    // reset
        resetBuffer();           // Start Resource with Empty Buffer
    }

    private void goToPromptResourceState(){

        goToResourceState(PROMPT_RESOURCE_STATE);
    }

    private void goToPhysicalResourceState(){
        
        goToResourceState(PHYSICAL_RESOURCE_STATE);
    }
    
    private void goToOlapMemberState(){

        _prevState = _state;
        _state = OLAP_MEMBER_STATE;
        _stateIndex = _index;
        resetBuffer();           // Start Member with Empty Buffer
    }

    private void resetBuffer(){
        _buffer = new StringBuffer();
    }

    private StringBuffer getBuffer(){

        return _buffer;
    }

    private boolean isIndexOutOfBounds(int someIndex){

        return (someIndex >= _expression.length());
    }

    private char getChar(int someIndex){
        return _expression.charAt(someIndex);
    }

    /* Generate a new parse exception describing the construct that
     * was left unclosed at the end of the expression.
     */
    private ParseExpressionException generateBadlyFormedException(){

        // Prompt, physical and escape states take the generic message.
        MessageFormatter errorMsg = null;

        if(_state == QUOTE_STATE){

            Object[] params = new Object[2];
            params[0]       = _inSingleQuotedString ? new Character('\'') : new Character('"');
            params[1]       = _stateIndex;
            errorMsg        = getMessageFormatter("StringExpressionTokenizer.BadlyFormedQuote.txt", params);
        }
        else if(_state == RESOURCE_STATE){

            Object[] params = new Object[3];
            params[0]       = "<<";
            params[1]       = _stateIndex;
            params[2]       = ">>";
            errorMsg        = getMessageFormatter("StringExpressionTokenizer.BadlyFormedResource.txt", params); 
        }
        else if(_state == OLAP_MEMBER_STATE){

            Object[] params = new Object[3];
            params[0]       = new Character('[');
            params[1]       = _stateIndex;
            params[2]       = new Character(']');
            errorMsg        = getMessageFormatter("StringExpressionTokenizer.BadlyFormedSquareBrace.txt", params); 
        }
        else{

            Object[] params = {_stateIndex};
            errorMsg        = getMessageFormatter("StringExpressionTokenizer.UnexpectedParsingError.txt", params); 
        }

        // After the loop, _index equals the expression length.
        return new ParseExpressionException(errorMsg, _index, _stateIndex);
    }

    /* Generate an Exception for an Invalid Resource.
     * 
     * This can occur when a resource is empty or when
     * a '<<' is found inside a resource.
     */
    private ParseExpressionException generateInvalidResourceError(){

        Integer[] params = new Integer[2];
        // The offending char, or the end of a blank resource.
        params[0] = _index;
        params[1] = _stateIndex;

        return new ParseExpressionException
        (getMessageFormatter("StringExpressionTokenizer.InvalidResource.txt"
                             , params)
                             , _index
                             , _stateIndex);
    }

    private String getStateAsString(){

        return STATES[_state];
    }

    /**
     * The last input leaves a double quote open, so this run ends with ParseExpressionException.
     */
    public static void main(String[] args) throws ParseExpressionException{

        String test = "This is just an Expression";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "Prompt::<<[somePrompt]>>";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "phySical::<<physicalItem>>";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "<<[id1].[id2].[id3]>>";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "[D1].[H1].[M1].someOperator + 3";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        // Quotes inside an OLAP member are literal.
        test = "[D1].[H1].[MemberWith'].someOperator + 3"; 

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "This is an Expression with a Escape <!-- Prompt::[somePrompt] --> String";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "This is an Expression with a <<table>>.something Resource";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = "This is an Expression with a  \"test String \" and a [table].[col] Resource";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = " select * from [table] where [table].[col] = \"abc\";";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = " select * from [table] where [table].[col1] = \"abc\" and [table].[col2] = [table2].[col1] '+' 5;";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));

        test = " select * from [table] where [table].[col] = \"abc\" and b = ';";

        System.out.println(StringExpressionTokenizer.tokenizeExpression(test));
    }

    protected static MessageFormatter getMessageFormatter(String key, Object []arguments){

        return IQMetadataResourceBundle.getMessageFormatter(key, arguments);
    }
}
