/*
 * Turns a parsed syntax tree of ParsedNode objects into expression objects for a business model,
 * and hands plain text rendering to a retextualizer formatter that each instance creates once.
 * newExpressionInterface switches on each node's integer type and recurses into the children.
 * Depending on the type it builds FunctionCall objects resolved through the model's
 * ServerProperties, builds conditional-expression objects when userops is false, keeps the node's
 * re-rendered text as a constant, or re-parses that text as a string expression. A call by name is
 * matched through findFunction and falls back to USER_FN with the name put first. Aggregate calls
 * go through a static name, modifier and argument-count table. CASE lists, argument lists,
 * FractionOfTotal calls and DataItemFormattingExpression calls each have a helper, and several
 * unsupported or malformed node shapes end in a MetadataException built from a message-bundle key.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionParser;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class produces implementations of {@link ExpressionInterface}
 * that represent the syntax described in the {@link ParsedNode} tree.
 */
public class FormatterExpressionizer
implements Formatter {

    /**
     * Renders a node back to source text. Both format overloads and retext use it, and the
     * text-based cases of newExpressionInterface depend on retext.
     */
    protected final Formatter       _retextualizer ;

    /**
     * The retextualizer is created here because the field is final, and every later format or
     * retext call on this instance reuses that one object.
     */
    public FormatterExpressionizer() {
        super();
        this._retextualizer = FormatterFactory.newRetextualizer();
    }

    /**
     * Pure delegation: the Formatter side of this class returns the retextualizer's text output,
     * not expression objects; only newExpressionInterface builds those.
     */
    public Object format
        ( final ParsedNode      node
        , final String          childPrefixText
        , final String          childIndentText
        , final boolean         includeComments
        ) {
        return this._retextualizer
            .format
                (node, childPrefixText, childIndentText, includeComments)
                ;
    }

    /**
     * Same delegation, with the nesting level passed through unchanged, so the text matches what
     * the retextualizer itself produces for that depth.
     */
    public Object format
        ( final ParsedNode      node
        , final String          childPrefixText
        , final String          childIndentText
        , final boolean         includeComments
        , final int             nesting
        ) {
        return this._retextualizer
            .format
                (node, childPrefixText, childIndentText, includeComments, nesting)
                ;
    }

    /**
     * Renders one node with empty prefix and indent text, so the result is the node's bare source
     * text. String.valueOf turns a null result into the text "null", and the FractionOfTotal and
     * DataItemFormattingExpression builders treat that text like a literal null argument.
     */
    private String retext
        ( final ParsedNode      node
        , final boolean         includeComments
        ) {
        return String.valueOf
            ( this._retextualizer
            .format
                (node, "", "", includeComments)
                );
    }

/**
 * Creates an expression from the business model resource by walking the
 * tree of nodes.
 * @param model BusinessModel.
 * @param root  The root node of a full syntax tree.
 * @param includeComments true to keep comments in the text taken from the
 * tree, false to leave them out.
 * @param userops true to prefer server function calls wherever possible or
 * false to build conditional expression objects (e.g.
 * SimpleConditionalExpression_Between, SimpleConditionalExpression_Comparison)
 * where they exist.
 * @param allowedScope the scope in which resources may be resolved.
 * @return the expression represented by the {@link ParsedNode} specification. 
 * @throws MetadataException if the source tree specifies a syntax we can't
 * support or the tree specifies compile errors which we don't support.
 */
    public ExpressionInterface newExpressionInterface
        ( final BusinessModel       model
        , final ParsedNode          root
        , final boolean             includeComments
        , final boolean             userops
        , final ResourceScope       allowedScope
        ) throws MetadataException
        {
        // sprops is the source of every function looked up below. The IS NULL, LIKE, BETWEEN, IN,
        // CONTAINS and logical cases take the conditional-object form when it is null, but the
        // other paths that build function calls need it to be non-null.
        final ServerProperties  sprops   = model.getServerProperties();
        // The node type alone selects the case. The keyword array supplies names, such as the
        // called function name at index 0, and the children supply the operands.
        final int               docNode = root.getType();
        // Operands are compiled by recursive calls that pass the same model, includeComments,
        // userops and allowedScope down, so one setting of these flags governs the whole tree.
        final ParsedNode [ ]    docKids = root.getChildren();
        final Object      [ ]   docKeys = root.getKeywords();
        ExpressionInterface returnExpression;
        // Each case recurses into children, keeps the node's rendered text as a constant,
        // re-parses that text, or throws. The default case re-parses the text, so an unlisted node
        // type does not fail at this switch.
        switch (docNode) {

            // Type 0 yields a type-11 constant with empty text, and any children are not read.
            case 0 :
                returnExpression = this.newStringConstant
                    ( 11
                    , "" // Empty text
                    );
                break;

            // The grouping is kept as a one-argument PARENTHESIS call around the compiled child
            // instead of being dropped.
            case 1 : // parentheses
                returnExpression = this.newFunction
                    ( sprops
                    , FunctionNameID.PARENTHESIS
                    , this.newExpressionInterface
                        ( model
                        , docKids [ 0 ]
                        , includeComments
                        , userops
                        , allowedScope
                        )
                    );
                break;

            // The two children are compiled and become the PRECOMMENT arguments in order. This
            // happens whatever includeComments says, because that flag only affects text produced
            // by retext.
            case 2 :
                returnExpression = this.newFunction
                                                    ( sprops
                                                    , FunctionNameID.PRECOMMENT
                                                    , this.newExpressionInterface( model, docKids[0], includeComments, userops, allowedScope )
                                                    , this.newExpressionInterface( model, docKids[1], includeComments, userops, allowedScope )
                                                    );
                break;

            // Same shape as type 2, with POSTCOMMENT. Child 0 and child 1 stay arguments 1 and 2.
            case 3 :
                returnExpression = this.newFunction
                                                    ( sprops
                                                    , FunctionNameID.POSTCOMMENT
                                                    , this.newExpressionInterface( model, docKids[0], includeComments, userops, allowedScope )
                                                    , this.newExpressionInterface( model, docKids[1], includeComments, userops, allowedScope )
                                                    );
                break;

            // These node types are not rebuilt from their children. The whole subtree is rendered
            // to text, comments included when includeComments is true, and handed to
            // StringExpressionUtil with expression type 2 and the caller's scope, so resolving
            // names is left to that parser.
            case 4 :
            case 327700 :
            case 327720 : {
                    final String sourceText = this.retext( root, includeComments ) ;
                    returnExpression = StringExpressionUtil
                        .getInstance()
                            .newExpression( model, sourceText, 2, allowedScope );
                }
                break;

            // Types 5 and 6 mirror types 2 and 3, using the XML comment function IDs and the same
            // two-child argument order.
            case 5 :
                returnExpression = this.newFunction
                                                    ( sprops
                                                    , FunctionNameID.PREXMLCOMMENT
                                                    , this.newExpressionInterface( model, docKids[0], includeComments, userops, allowedScope )
                                                    , this.newExpressionInterface( model, docKids[1], includeComments, userops, allowedScope )
                                                    );
                break;

            case 6 :
                    returnExpression =  this.newFunction
                    ( sprops
                    , FunctionNameID.POSTXMLCOMMENT
                    , this.newExpressionInterface( model, docKids[0], includeComments, userops, allowedScope )
                    , this.newExpressionInterface( model, docKids[1], includeComments, userops, allowedScope )
                    );
                break;

            // Types 16 and 17 are rejected outright. The message argument is the node's rendered
            // text, so the error shows the offending source.
            case 16 :
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.UnsupportedSyntaxTypeCastAs.fmt.txt"
                    , new Object [ ] { this.retext( root, includeComments ) } 
                    ) );

            case 17 :
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.UnsupportedSyntaxTypeCastOp.fmt.txt"
                    , new Object [ ] { this.retext( root, includeComments ) } 
                    ) );

            // Types 18, 19 and 20 are kept verbatim as type-11 constants holding the rendered
            // text, and their children are not compiled.
            case 18 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 19 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 20 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 32 :
            case 327712 : {
                    /* Use the resource the text names when it resolves to exactly one,
                     * otherwise keep the text as a string expression. */
                    ExpressionInterface parvar = null;
                    // The lookup text is rendered without comments. A MetadataException from the
                    // parser is swallowed, so an unresolvable reference falls back to the string
                    // form below instead of failing the whole tree.
                    try {
                        final String sourcePar = this.retext( root, false ) ;
                        final ExpressionIdentifierList ids = StringExpressionParser.parseExpression( model, sourcePar, allowedScope );
                        // A null list, no identifiers or several identifiers all skip the direct
                        // reference. Text that names two items parses to two identifiers and stays
                        // a string expression.
                        if (ids != null && ids.size() == 1) {
                            ExpressionIdentifier id = ids.get(0);
                            BusinessModelResource bmr = id.getBusinessModelResource();
                            // The resolved resource is returned as the same object, cast and not
                            // copied, and only when it also implements ExpressionInterface. Any
                            // other resource kind falls through to the string form.
                            if (bmr instanceof ExpressionInterface) {
                                parvar = (ExpressionInterface)bmr;
                            }
                        }
                    } catch (MetadataException me) {
                        // not a resource reference; handled below
                    }
                    if (parvar == null) {
                        // The fallback renders the node again, this time honoring includeComments,
                        // and parses it with type 2 and the caller's scope, as cases 4, 327700 and
                        // 327720 do.
                        final String sourceText = this.retext( root, includeComments ) ;
                        parvar     = StringExpressionUtil
                            .getInstance()
                                .newExpression( model, sourceText, 2, allowedScope );
                    }
                    returnExpression = parvar
                        ;
                    }
                    break ;

            // Types 48, 49 and 50 become two-argument PUT, PUT_Q and INPUT calls, with child 0 and
            // child 1 in source order.
            case 48 :
                returnExpression = this.newFunction
                    ( sprops
                    , FunctionNameID.PUT
                    , this.newExpressionInterface( model, docKids [ 0 ], includeComments, userops, allowedScope )
                    , this.newExpressionInterface( model, docKids [ 1 ], includeComments, userops, allowedScope )
                    );
                break;

            case 49 :
                returnExpression = this.newFunction
                    ( sprops
                    , FunctionNameID.PUT_Q
                    , this.newExpressionInterface( model, docKids [ 0 ], includeComments, userops, allowedScope )
                    , this.newExpressionInterface( model, docKids [ 1 ], includeComments, userops, allowedScope )
                    );
                break;

            case 50 :
                returnExpression = this.newFunction
                    ( sprops
                    , FunctionNameID.INPUT
                    , this.newExpressionInterface( model, docKids[0], includeComments, userops, allowedScope )
                    , this.newExpressionInterface( model, docKids[1], includeComments, userops, allowedScope )
                    );
                break;

            // Unlike INPUT, this builds three arguments. The middle one is a type-10 constant made
            // from keyword 1 and placed between the two compiled children. String.valueOf makes a
            // null keyword the text "null".
            case 51 :
                returnExpression = this.newFunction
                    ( sprops
                    , FunctionNameID.INPUT_Q
                    , this.newExpressionInterface( model, docKids [ 0 ], includeComments, userops, allowedScope )
                    , this.newStringConstant( 10, String.valueOf( docKeys [ 1 ] ) )
                    , this.newExpressionInterface( model, docKids [ 1 ], includeComments, userops, allowedScope )
                    );
                break;

            // Type 52 is kept verbatim as a type-11 constant of its rendered text.
            case 52 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break;

            // The operand is wrapped in UNITY, not dropped, so a plus-signed operand stays a
            // one-argument call here. Only compile_listParms can fold a sign into a constant, and
            // only when its setting is on.
            case 65537 : // unary plus
                returnExpression = this.newFunction ( sprops,
                                                     FunctionNameID.UNITY,
                                                     this.newExpressionInterface ( model,
                                                                                   docKids[0],
                                                                                   includeComments,
                                                                                   userops,
                                                                                   allowedScope) ) ;
                break ;

            // Unary minus wraps the compiled operand in a one-argument NEGATION call. For example,
            // a minus node over x becomes NEGATION(x).
            case 65538 : // unary minus
                returnExpression = this.newFunction ( sprops,
                                                     FunctionNameID.NEGATION,
                                                     this.newExpressionInterface ( model,
                                                                                   docKids[0],
                                                                                   includeComments,
                                                                                   userops,
                                                                                   allowedScope)) ;
                break ;

            // Both 131073 and 131074 map to EXPONENTIATION, with child 0 as the base argument and
            // child 1 as the second argument.
            case 131073 :
            case 131074 :
                returnExpression = this.newFunction ( sprops,
                                                      FunctionNameID.EXPONENTIATION,
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[0],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope),
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[1],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope)) ;
                break ;

            // Types 196609 and 196610 become MULTIPLICATION and DIVISION calls. As with the other
            // binary operators in this switch, docKids[0] is argument 1 and docKids[1] is argument
            // 2.
            case 196609 :
                returnExpression = this.newFunction ( sprops,
                                                      FunctionNameID.MULTIPLICATION,
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[0],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope),
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[1],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope)) ;
                break ;

            case 196610 :
                returnExpression = this.newFunction ( sprops,
                                                      FunctionNameID.DIVISION,
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[0],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope),
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[1],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope)) ;
                break ;

            case 196611 : // modulo
                {
                  // parms must be a mutable list because findFunctionOrUserFn may insert at index
                  // 0. Operands a and b give [a, b] when a server function named Mod accepts them,
                  // and otherwise give ["Mod", a, b] passed to USER_FN.
                  final List < ExpressionInterface > parms = new ArrayList<>();
                  parms.add( this.newExpressionInterface( model, docKids [ 0 ], includeComments, userops, allowedScope ) );
                  parms.add( this.newExpressionInterface( model, docKids [ 1 ], includeComments, userops, allowedScope ) );
                  // Modulo is resolved by the name "Mod" through findFunction, which needs the
                  // compiled arguments to match a signature. If no function matches, the name is
                  // passed as the first argument of a user function, as for other unknown calls.
                  Function func = this.findFunctionOrUserFn( root, sprops, "Mod", parms ); //$NON-NLS-1$
                  returnExpression = this.newFunction( sprops
                                                     , func
                                                     , parms
                                                     );
                }
                break ;

            // Types 262145, 262146 and 262147 map to ADDITION, SUBTRACTION and CONCATENATION, each
            // with the two compiled children in order. This method does not check whether the
            // operand types suit the operator.
            case 262145 :
                returnExpression = this.newFunction ( sprops,
                                                      FunctionNameID.ADDITION,
                                                      this.newExpressionInterface ( model,
                                                                                   docKids[0],
                                                                                   includeComments,
                                                                                   userops,
                                                                                   allowedScope),
                                                      this.newExpressionInterface ( model,
                                                                                   docKids[1],
                                                                                   includeComments,
                                                                                   userops,
                                                                                   allowedScope)) ;
                break ;

            case 262146 :
                returnExpression = this.newFunction ( sprops,
                                                      FunctionNameID.SUBTRACTION,
                                                      this.newExpressionInterface ( model,
                                                                                   docKids[0],
                                                                                   includeComments,
                                                                                   userops,
                                                                                   allowedScope),
                                                      this.newExpressionInterface ( model,
                                                                                   docKids[1],
                                                                                   includeComments,
                                                                                   userops,
                                                                                   allowedScope)) ;
                break ;

            case 262147 :
                returnExpression = this.newFunction ( sprops,
                                                      FunctionNameID.CONCATENATION,
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[0],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope),
                                                      this.newExpressionInterface ( model,
                                                                                    docKids[1],
                                                                                    includeComments,
                                                                                    userops,
                                                                                    allowedScope)) ;
                break ;

            case 327681 : // function call
                {
                    // Keyword 0 holds the called name. The two special names are matched ignoring
                    // case before any server lookup, so FRACTIONOFTOTAL(...) also reaches the
                    // dedicated builder and never becomes a FunctionCall.
                    final String functionName = String.valueOf( docKeys[0] );
                    if ("FractionOfTotal".compareToIgnoreCase ( functionName ) == 0) {
                        returnExpression = this.compile_FractionOfTotalExpression
                                ( model
                                , root
                                , includeComments
                                , userops
                                , allowedScope
                                )
                                ;
                    }
                    else if ("DataItemFormattingExpression".compareToIgnoreCase ( functionName ) == 0) {
                        returnExpression = this.compile_DataItemFormattingExpression
                                ( model
                                , root
                                , includeComments
                                , userops
                                , allowedScope
                                )
                                ;
                    }
                    else {
                        // Arguments come from child 0 when there is one. A call with no children
                        // keeps an empty list, which findFunction matches only against functions
                        // that have a non-empty syntax template for zero arguments.
                        final List<ExpressionInterface>   parms   = new ArrayList<>();
                        if (docKids != null && docKids.length > 0) {
                            this.compile_listParms
                                ( model
                                , parms
                                , docKids [ 0 ]
                                , includeComments
                                , userops
                                , allowedScope
                                )
                                ;
                        }
                        // A name the server does not know falls through to USER_FN.
                        // findFunctionByID throws if the server has no USER_FN either.
                        Function func = this.findFunctionOrUserFn( root, sprops, functionName, parms );
                        returnExpression = this.newFunction ( sprops,
                                                              func,
                                                              parms ) ;
                    }
                }
                break;

            // A list node (327682) is unpacked by compile_listParms and compile_caseParms.
            // Reaching one here directly, outside those helpers, is reported as an error.
            case 327682 :
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.UnexpectedListNode.fmt.txt"
                    , new Object [ ] { this.retext( root, includeComments ) } 
                    ) );

            // Type 327683 is kept verbatim as a type-11 constant of its rendered text.
            case 327683 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 327684 : // double quoted, embedded quotes doubled
                {
                    // The child, not the node, is rendered without comments, and each embedded
                    // double quote is doubled before wrapping. Child text say "hi" becomes "say
                    // ""hi""" in a type-3 StringExpression.
                    final String doubleQuotedText = "\""+this.retext( docKids[0], false ).replace ( "\"" //$NON-NLS-1$
                                                                                                  , "\"\"" //$NON-NLS-1$
                                                                                                  )+"\""; //$NON-NLS-1$
                    returnExpression = this.newStringExpression( 3, doubleQuotedText );
                }
                break ;

            case 327685 : // single quoted, embedded quotes doubled
                {
                    // Same as the double-quoted case but with apostrophes: child text it's becomes
                    // 'it''s' in a type-3 StringExpression.
                    final String singleQuotedText = "'"+this.retext( docKids[0], false ).replace ( "\'" //$NON-NLS-1$
                                                                                                  , "\'\'" //$NON-NLS-1$
                                                                                                  )+"'"; //$NON-NLS-1$
                    returnExpression = this.newStringExpression( 3, singleQuotedText );
                }
                break ;

            // Type 327686 keeps its rendered text as a constant of type 2, not 11.
            // compile_listParms relies on this case returning a ConstantExpression when it folds a
            // sign into the value.
            case 327686 :
                returnExpression = this.newStringConstant( 2, this.retext( root, includeComments ) );
                break ;

            case 327690 : // aggregate call without modifier
            case 327691 :
            case 327692 :
                {
                    // The aggregate name comes from keyword 0, as in the plain function-call case,
                    // and is later trimmed and upper-cased only for the table lookup.
                    final String     functionName = String.valueOf(docKeys[0]);
                    // For 327690 there is no modifier and the arguments are child 0. For 327691
                    // and 327692, child 0 is the modifier and the arguments are child 1.
                    final ParsedNode modifier     = ((docNode == 327690) ? null : docKids[0] ) ;
                    final List<ExpressionInterface>   parms   = new ArrayList<>();
                    final int argumentIndex = docNode == 327690 ? 0 : 1;
                    // A missing argument child leaves parms empty. That gives a key such as
                    // "COUNT,ALL,0", which is not in _lookupMap, so the call takes the USER_FN
                    // route.
                    if (docKids != null && docKids.length > argumentIndex) {
                        this.compile_listParms
                            ( model
                            , parms
                            , docKids [ argumentIndex ]
                            , includeComments
                            , userops
                            , allowedScope
                            )
                            ;
                    }
                    FunctionNameID id = this.findAggregate
                        ( sprops
                        , functionName
                        , modifier
                        , parms
                        )
                        ;
                    // When the table has no entry, the call goes to USER_FN if there is no
                    // modifier or the modifier has type 327693, and to USER_FN_DISTINCT for any
                    // other modifier. The name is then inserted as a type-11 constant at index 0,
                    // so myagg(x) becomes a user call with ["myagg", x].
                    if (id == null) {
                        id = (modifier == null || modifier.getType ( ) == 327693) ? FunctionNameID.USER_FN : FunctionNameID.USER_FN_DISTINCT ;
                        final ConstantExpression fnConst = new ConstantExpression() ;
                        fnConst.setExpressionType    ( 11 ) ;
                        fnConst.setValue             (functionName ) ;
                        parms.add                    ( 0, fnConst ) ;
                    }
                    // findFunctionByID throws if the server lacks the chosen ID, whether that is a
                    // table aggregate or USER_FN or USER_FN_DISTINCT.
                    returnExpression = this.newFunction ( sprops,
                                                          this.findFunctionByID( sprops, id ),
                                                          parms ) ;
                }
                break ;

            // These node types, including the modifier types 327693 and 327694 when reached
            // directly, are kept verbatim as type-11 constants of their rendered text.
            case 327693 :
            case 327694 :
            case 327696 :
            case 327697 :
            case 327698 :
            case 327699 :
                returnExpression = this.newStringConstant
                    ( 11
                    , this.retext(root, includeComments ) ) ;
                break ;

            // Type 327695 is handled exactly like the group above.
            case 327695 :
                returnExpression = this.newStringConstant
                    ( 11
                    , retext( root, includeComments ) )
                    ;
                break;

            // Types 327713 and 327714 are rejected here, with the node's rendered text as the
            // message argument.
            case 327713 :
            case 327714 :
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.UnexpectedResourceQualifier.fmt.txt"
                    , new Object [ ] { this.retext( root, includeComments ) } 
                    ) );

            case 327728 : // simple CASE
                {
                  // The list starts with the compiled case operand from child 0. compile_caseParms
                  // then appends entries from child 1, which must be a list node or a single
                  // 327730 node. For CASE x WHEN 1 THEN a WHEN 2 THEN b followed by a node that
                  // compiles to c, the list becomes [x, 1, a, CASE_WHENTHEN(2, b), c].
                  final List< ExpressionInterface > simpleParms = new ArrayList<>() ;
                  final ParsedNode simpleList = docKids [ 1 ];
                  final ExpressionInterface value = this.newExpressionInterface( model
                                                                               , docKids [ 0 ]
                                                                               , includeComments
                                                                               , userops
                                                                               , allowedScope
                                                                               )
                                                                               ;
                  simpleParms.add( value ) ;
                  this.compile_caseParms( model
                                        , simpleParms
                                        , root
                                        , simpleList
                                        , includeComments
                                        , userops
                                        , allowedScope
                                        , 327730
                                        )
                                        ;
                  returnExpression = this.newFunction( sprops
                                                     , this.findFunctionByID( sprops, FunctionNameID.CASE_SIMPLE )
                                                     , simpleParms
                                                     );
                }
                break;

            case 327729 : // searched CASE
                {
                  final List< ExpressionInterface > searchParms = new ArrayList<>() ;
                  // The searched form has no operand: child 0 is the list and each when node must
                  // be type 327731. The argument list therefore starts directly with the first
                  // condition and its result.
                  final ParsedNode searchList = docKids [ 0 ];
                  this.compile_caseParms( model
                                        , searchParms
                                        , root
                                        , searchList
                                        , includeComments
                                        , userops
                                        , allowedScope
                                        , 327731
                                        )
                                        ;
                  returnExpression = this.newFunction( sprops
                                                     , this.findFunctionByID( sprops, FunctionNameID.CASE_SEARCH )
                                                     , searchParms
                                                     );
                }
                break;

            case 327730 :
                {
                  // A lone when node reached by recursion becomes a two-argument CASE_WHENTHEN
                  // call holding the condition and the result. Later entries in compile_caseParms
                  // are built this way.
                  final List< ExpressionInterface > values = new ArrayList<>() ;
                  this.complie_whenThenValues( model
                                             , values
                                             , root
                                             , includeComments
                                             , userops
                                             , allowedScope
                                             , 327730
                                             )
                                             ;
                  returnExpression = this.newFunction( sprops
                                                     , this.findFunctionByID( sprops, FunctionNameID.CASE_WHENTHEN )
                                                     , values
                                                     );
                }
                break;

            case 327731 :
                {
                  // Same as 327730 for the searched-case when type. complie_whenThenValues is
                  // given 327731, so the type check it makes passes for this node.
                  final List< ExpressionInterface > values = new ArrayList<>() ;
                  this.complie_whenThenValues( model
                                             , values
                                             , root
                                             , includeComments
                                             , userops
                                             , allowedScope
                                             , 327731
                                             )
                                             ;
                  returnExpression = this.newFunction( sprops
                                                     , this.findFunctionByID( sprops, FunctionNameID.CASE_WHENTHEN )
                                                     , values
                                                     );
                }
                break;

            // Types 327732 and 327733 are transparent: the node compiles to its first child. This
            // is how a then-part checked in complie_whenThenValues yields its result itself.
            case 327732 :
                returnExpression = this.newExpressionInterface
                    ( model
                    , docKids[0]
                    , includeComments
                    , userops
                    , allowedScope
                    );
                break;

            case 327733 :
                returnExpression = this.newExpressionInterface
                    ( model
                    , docKids[0]
                    , includeComments
                    , userops
                    , allowedScope
                    );
                break;

            // Types 327744, 327745 and 327760 are each kept verbatim as type-11 constants of their
            // rendered text.
            case 327744 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 327745 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 327760 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            // Twelve comparison node types share this block. The inner switch picks a conditional
            // operator and a function ID, then both sides are compiled, left before right.
            case 393217 :
            case 393218 :
            case 393219 :
            case 393220 :
            case 393221 :
            case 393222 :
            case 393233 :
            case 393234 :
            case 393235 :
            case 393236 :
            case 393237 :
            case 393238 :
            {
              ComparisonOperator operator = null;
              FunctionNameID     functID  = null;
              switch( docNode ) {
    
                        // Only the six plain comparisons set an operator. The _TRUNC types set
                        // just a function ID, so operator stays null for them.
                        case 393217 :
                            operator = ComparisonOperator.COMPARE_EQ;
                            functID  = FunctionNameID.EQUALS;
                        break;
    
                        case 393218 :
                            operator = ComparisonOperator.COMPARE_NEQ;
                            functID  = FunctionNameID.NOT_EQUALS;
                        break;
    
                        case 393219 :
                            operator = ComparisonOperator.COMPARE_LT;
                            functID  = FunctionNameID.LESS_THAN;
                        break;
    
                        case 393220 :
                            operator = ComparisonOperator.COMPARE_LE;
                            functID  = FunctionNameID.LESS_THAN_OR_EQUALS;
                        break;
    
                        case 393221 :
                            operator = ComparisonOperator.COMPARE_GT;
                            functID  = FunctionNameID.GREATER_THAN;
                        break;
    
                        case 393222 :
                            operator = ComparisonOperator.COMPARE_GE;
                            functID  = FunctionNameID.GREATER_THAN_OR_EQUALS;
                        break;
    
                        case 393233 :
                            functID  = FunctionNameID.EQUALS_TRUNC ;
                        break;
    
                        case 393234 :
                            functID  = FunctionNameID.NOT_EQUALS_TRUNC ;
                        break;
    
                        case 393235 :
                            functID  = FunctionNameID.LESS_THAN_TRUNC;
                        break;
    
                        case 393236 :
                            functID  = FunctionNameID.LESS_THAN_OR_EQUALS_TRUNC;
                        break;
    
                        case 393237 :
                            functID  = FunctionNameID.GREATER_THAN_TRUNC ;
                        break;
    
                        case 393238 :
                            functID  = FunctionNameID.GREATER_THAN_OR_EQUALS_TRUNC;
                        break;

                      default:
                      break ;
                  }
    
                // Both sides are compiled before the form is chosen, so any error in either side
                // is raised whether the result is an object or a call.
                final ExpressionInterface whatToCompare = this.newExpressionInterface ( model,
                                                                                        docKids [ 0],
                                                                                        includeComments,
                                                                                        userops,
                                                                                        allowedScope) ;
                final ExpressionInterface compareToValue = this.newExpressionInterface ( model,
                                                                                        docKids [ 1 ],
                                                                                        includeComments,
                                                                                        userops,
                                                                                        allowedScope) ;
                // truncated comparisons have no operator and always become function calls
                if (!userops && operator != null)
                    {
                    // Object form: child 0 goes on the left and child 1 on the right. A
                    // type-393219 node gives operator COMPARE_LT with child 0 as the left
                    // expression.
                    final SimpleConditionalExpression_Comparison exp = new SimpleConditionalExpression_Comparison() ;
                    exp.setComparisonOperator    ( operator ) ;
                    exp.setLeftExpression        ( whatToCompare ) ;
                    exp.setRightExpression       ( compareToValue ) ;
                    returnExpression = exp ;
                    }
                else
                    {
                        // Function form, taken when userops is true or for a _TRUNC type. The two
                        // compiled sides become arguments 1 and 2 of the functID function.
                        returnExpression = this.newFunction ( sprops,
                                                              functID,
                                                              whatToCompare,
                                                              compareToValue) ;
                    }
                } break ;
        
                // IS / IS NOT
                case 458753 :
                // Only type 458754 is the negated form. The left side is compiled, but the right
                // side is only rendered to text and compared, ignoring case, with NULL and
                // MISSING; any other text throws with the IS or IS NOT key.
                case 458754 : {
                    final boolean isQuestionNotQuestion = docNode == 458754 ;
                    final ExpressionInterface whatToCompare = this.newExpressionInterface ( model,
                                                                                            docKids [ 0],
                                                                                            includeComments,
                                                                                            userops,
                                                                                            allowedScope) ;
                    // The right side is never compiled, so an expression there can only be
                    // accepted if it renders as exactly one of the two keywords.
                    final Object textualizeChild = this.retext( docKids [1], includeComments ) ;
                    if (NULL_STR.equalsIgnoreCase( textualizeChild.toString() ))
                        {
                        // A NULL test becomes IS_NULL or IS_NOT_NULL only when userops is set and
                        // server properties exist. Otherwise a
                        // SimpleConditionalExpression_TestForNull carries the negation flag and
                        // the compiled left side.
                        if ( userops && null != sprops )
                            {
                            returnExpression = this.newFunction ( sprops,
                                                                  isQuestionNotQuestion ? FunctionNameID.IS_NOT_NULL : FunctionNameID.IS_NULL,
                                                                  whatToCompare ) ;
                          }
                        else
                            {
                            final SimpleConditionalExpression_TestForNull exp = new SimpleConditionalExpression_TestForNull() ;
                            exp.setIsNegated(isQuestionNotQuestion);
                            exp.setWhatToCompare(whatToCompare);
                            returnExpression = exp ;
                            }
                        }
                    else 
                    if (MISSING_STR.equalsIgnoreCase( textualizeChild.toString() ))
                        {
                          // MISSING has no conditional-object form here, so IS_MISSING or
                          // IS_NOT_MISSING is built whatever userops says, and sprops must be
                          // non-null on this path.
                          returnExpression = this.newFunction ( sprops,
                                                                isQuestionNotQuestion ? FunctionNameID.IS_NOT_MISSING : FunctionNameID.IS_MISSING,
                                                                whatToCompare ) ;
                          }
                     else
                        {
                        // The message key depends on negation, and the argument is the rejected
                        // right-hand text.
                        throw new MetadataException ( MetadataException.newMessage
                            ( Messages.getBundleName()
                            , isQuestionNotQuestion
                              ? "FormatterExpressionizer.Error.InvalidIsNotClauseTerm.fmt.txt"
                              : "FormatterExpressionizer.Error.InvalidIsClauseTerm.fmt.txt"
                            , new Object [ ] { textualizeChild } 
                            ) );
                        }
                    }
                    break;

                // LIKE / NOT LIKE, with or without ESCAPE
                case 458755 :
                case 458756 :
                case 458757 :
                case 458758 :
                {
                    // Of the four LIKE types, 458756 and 458758 are negated, and 458757 and 458758
                    // carry an escape child at index 2. Type 458758 with userops set therefore
                    // gives NOT_LIKE_ESC.
                    final boolean isNQuestionNotQuestion = docNode == 458756 || docNode == 458758;
                    boolean isEQuestionNotQuestion = docNode == 458757 || docNode == 458758;
                    final ExpressionInterface whatToCompare = this.newExpressionInterface ( model,
                                                                                            docKids [ 0],
                                                                                            includeComments,
                                                                                            userops,
                                                                                            allowedScope) ;

                    // The pattern is compiled like any operand, so a quoted pattern arrives as a
                    // type-3 StringExpression from the quoting cases.
                    final ExpressionInterface pattern = this.newExpressionInterface ( model,
                                                                                      docKids [ 1 ],
                                                                                      includeComments,
                                                                                      userops,
                                                                                      allowedScope) ;
                    final ParsedNode escapeNode = isEQuestionNotQuestion ? docKids [ 2 ] : null;
                    // escape stays empty unless non-blank escape text is found. Clearing the
                    // escape flag in the other branches keeps the later one-character extraction
                    // from running when there is no escape text.
                    String escape = "";
                    if (escapeNode != null)
                        {
                        final Object escapeText = this.retext(escapeNode, false) ;
                        if (escapeText != null && escapeText.toString().trim().length() > 0) {
                            // The escape text is trimmed, and only its first character is used
                            // later. Rendered escape text "#x" would yield "#".
                            escape = escapeText.toString().trim();
                            }
                        else {
                            isEQuestionNotQuestion = false; // blank escape: treat as plain LIKE
                            }
                        }
                    else
                        {
                        isEQuestionNotQuestion = false;
                        }
                    // The function form needs both the userops flag and server properties.
                    // Otherwise the object form below is used even if userops was requested.
                    if ( userops && null != sprops )
                        {
                        final FunctionNameID id = isNQuestionNotQuestion
                              ? (isEQuestionNotQuestion ? FunctionNameID.NOT_LIKE_ESC : FunctionNameID.NOT_LIKE )
                              : (isEQuestionNotQuestion ? FunctionNameID.LIKE_ESC     : FunctionNameID.LIKE );
                        // With an escape, the function gets a third argument: a type-3 constant
                        // holding just that single character.
                        if (isEQuestionNotQuestion)
                            {
                            returnExpression = this.newFunction ( sprops,
                                                                  id,
                                                                  whatToCompare,
                                                                  pattern,
                                                                  this.newStringConstant( 3, escape.substring(0,1) ) ) ;
                            }
                        else
                            {
                            returnExpression = this.newFunction ( sprops,
                                                                  id,
                                                                  whatToCompare,
                                                                  pattern ) ;
                            }
                        }
                    else
                        {
                        // Object form: the negation flag, subject and pattern are set, and an
                        // escape is stored as a Character only when one was found; otherwise the
                        // escape is left unset.
                        final SimpleConditionalExpression_Like exp = new SimpleConditionalExpression_Like() ;
                        exp.setIsNegated         ( isNQuestionNotQuestion ) ;
                        exp.setWhatToCompare     ( whatToCompare ) ;
                        exp.setPatternExpression ( pattern ) ;
                        if (isEQuestionNotQuestion)
                            {
                            exp.setEscapeCharacter(new Character(escape.charAt(0)));
                            }
                        returnExpression = exp ;
                        }
                    }
                    break ;
    
            case 458759 :
            case 458760 :
            {
                // Type 458760 is the negated form. Three children are compiled in order: the
                // tested value, the lower bound and the upper bound.
                final boolean isNotBetween = (docNode == 458760);

                final ExpressionInterface whatToCompare = this.newExpressionInterface ( model,
                                                                                        docKids [ 0],
                                                                                        includeComments,
                                                                                        userops,
                                                                                        allowedScope) ;

                final ExpressionInterface lower = this.newExpressionInterface ( model,
                                                                                docKids [ 1 ],
                                                                                includeComments,
                                                                                userops,
                                                                                allowedScope) ;

                final ExpressionInterface upper = this.newExpressionInterface ( model,
                                                                                docKids [ 2 ],
                                                                                includeComments,
                                                                                userops,
                                                                                allowedScope) ;
                    // The function form passes value, lower and upper as arguments 1 to 3. The
                    // object form stores the lower bound as its left expression and the upper
                    // bound as its right expression, so x BETWEEN 1 AND 5 gives left 1 and right
                    // 5.
                    if ( userops && null != sprops )
                        {
                        returnExpression = this.newFunction ( sprops,
                                                              isNotBetween ? FunctionNameID.NOT_BETWEEN : FunctionNameID.BETWEEN,
                                                              whatToCompare,
                                                              lower,
                                                              upper ) ;
                        }
                    else
                        {
                        final SimpleConditionalExpression_Between exp = new SimpleConditionalExpression_Between() ;
                        exp.setIsNegated     (isNotBetween);
                        exp.setWhatToCompare (whatToCompare);
                        exp.setLeftExpression(lower);
                        exp.setRightExpression(upper);
                        returnExpression = exp ;
                        }
                    }
                    break ;
    
            case 458761 :
            case 458762 :
            {
                // Type 458762 is the negated form. The tested value is child 0, and the candidates
                // are child 1.
                final boolean isNIN = docNode == 458762 ;
                final ExpressionInterface whatToCompare = this.newExpressionInterface ( model,
                                                                                        docKids [ 0],
                                                                                        includeComments,
                                                                                        userops,
                                                                                        allowedScope) ;
                final List<ExpressionInterface> values = new ArrayList<ExpressionInterface>() ;
                // The candidate values are compiled with userops false whatever the caller passed,
                // so predicates nested inside a value are built as if userops were off. A non-list
                // child 1 contributes one value.
                this.compile_listParms(model, values, docKids [1 ], includeComments, false, allowedScope) ;
                if ( userops && null != sprops )
                    {
                    final List<ExpressionInterface> param;
                    // The function form takes the tested value first and then each candidate in
                    // order, so x IN (1, 2, 3) gives IN(x, 1, 2, 3).
                    param = new ArrayList<ExpressionInterface>(1 + (values == null ? 0 : values.size()));
                    param.add(whatToCompare);
                    param.addAll(values);
                    returnExpression = this.newFunction ( sprops,
                                                          isNIN ? FunctionNameID.NOT_IN : FunctionNameID.IN,
                                                          param ) ;
                    }
                else
                    {
                    // Object form: the candidate list itself, not a copy, is stored as the
                    // comparison list.
                    final SimpleConditionalExpression_In ie = new SimpleConditionalExpression_In() ;
                    ie.setIsNegated       (isNIN);
                    ie.setWhatToCompare   (whatToCompare);
                    ie.setComparisonList  (values);
                    returnExpression = ie ;
                    }
                }
                break ;
    
            case 458763 :
            case 458764 :
            {
                // Type 458764 is the negated form. Child 0 is searched for child 1, giving
                // CONTAINS or NOT_CONTAINS, or a SimpleConditionalExpression_Contains when userops
                // is off or sprops is null.
                final boolean isNotContain = docNode == 458764;
                final ExpressionInterface whatToCompare = this.newExpressionInterface ( model,
                                                                                        docKids [ 0 ],
                                                                                        includeComments,
                                                                                        userops,
                                                                                        allowedScope) ;
                final ExpressionInterface whatToContain = this.newExpressionInterface ( model,
                                                                                        docKids [ 1 ],
                                                                                        includeComments,
                                                                                        userops,
                                                                                        allowedScope) ;

                if ( userops && null != sprops )
                    {
                    returnExpression = this.newFunction ( sprops,
                                                          isNotContain ? FunctionNameID.NOT_CONTAINS : FunctionNameID.CONTAINS,
                                                          whatToCompare,
                                                          whatToContain ) ;
                    }
                else
                    {
                    final SimpleConditionalExpression_Contains cont = new SimpleConditionalExpression_Contains() ;
                    cont.setIsNegated      ( isNotContain ) ;
                    cont.setWhatToCompare  ( whatToCompare ) ;
                    cont.setWhatToContain  ( whatToContain ) ;
                    returnExpression = cont ;
                    }
                }
                break ;

            // Types 524289 and 589825 have no expression form here and throw, with the node's
            // rendered text as the message argument.
            case 524289 :
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.UnsupportedSyntaxExists.fmt.txt"
                    , new Object [ ] { this.retext( root, includeComments ) } 
                    ) );

            case 589825 :
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.UnsupportedSyntaxTypeIsOf.fmt.txt"
                    , new Object [ ] { this.retext( root, includeComments ) } 
                    ) );

            case 655361 : // NOT
            case 655362 : // AND
            case 655363 : // OR
            {
                // The left operand is compiled for all three logical types. For NOT it is the only
                // operand, and child 1 is never read.
                final ExpressionInterface leftExprIntface = this.newExpressionInterface ( model,
                                                                                          docKids [ 0 ],
                                                                                          includeComments,
                                                                                          userops,
                                                                                          allowedScope) ;
                if (docNode == 655361)
                    {
                    if ( userops && null != sprops )
                        {
                        returnExpression = this.newFunction ( sprops,
                                                              FunctionNameID.NOT,
                                                              leftExprIntface) ;
                        }
                    else
                        {
                        // Object form of NOT: a compound expression with only a left side and the
                        // negation flag set, leaving the relation type unset.
                        final CompoundConditionalExpression cce = new CompoundConditionalExpression() ;
                        cce.setIsNegated          ( true ) ;
                        cce.setLeftExpression     ( leftExprIntface ) ;
                        returnExpression = cce ;
                        }
                    }
                else
                    {

                    // AND and OR need child 1. Both sides are compiled before the form is chosen,
                    // and in the object form the relation type is the only difference between the
                    // two.
                    final ExpressionInterface rightExprIntface = this.newExpressionInterface ( model,
                                                                                          docKids [ 1 ],
                                                                                          includeComments,
                                                                                          userops,
                                                                                          allowedScope) ;
                    if (docNode == 655362 )
                        {
                        if ( userops && null != sprops )
                            {
                            returnExpression = this.newFunction ( sprops,
                                                                  FunctionNameID.AND,
                                                                  leftExprIntface,
                                                                  rightExprIntface) ;
                            }
                        else
                            {
                            final CompoundConditionalExpression cce = new CompoundConditionalExpression() ;
                            cce.setLeftExpression     ( leftExprIntface ) ;
                            cce.setRightExpression    ( rightExprIntface ) ;
                            cce.setRelationType       ( ConditionalRelationType.AND ) ;
                            returnExpression = cce ;
                            }
                        }
                    else
                        {
                        if ( userops && null != sprops )
                            {
                            returnExpression = this.newFunction ( sprops,
                                                                  FunctionNameID.OR,
                                                                  leftExprIntface,
                                                                  rightExprIntface) ;
                            }
                        else
                            {
                            final CompoundConditionalExpression cceOr = new CompoundConditionalExpression() ;
                            cceOr.setLeftExpression     ( leftExprIntface ) ;
                            cceOr.setRightExpression    ( rightExprIntface ) ;
                            cceOr.setRelationType       ( ConditionalRelationType.OR ) ;
                            returnExpression = cceOr ;
                            }
                        }
                    }
                }
            break ;

            // Types 5242961 and 16711681 are kept verbatim as type-11 constants of their rendered
            // text.
            case 5242961 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            case 16711681 :
                returnExpression = this.newStringConstant( 11, this.retext( root, includeComments ) ) ;
                break ;

            // Type 16711682 is transparent and compiles to its first child.
            case 16711682 :
                returnExpression = this.newExpressionInterface
                    ( model
                    , docKids[0]
                    , includeComments
                    , userops
                    , allowedScope
                    );
                break;

            default: {
                // Any other type is rendered and re-parsed with expression type 2 through the
                // three-argument newExpression, which, unlike cases 4 and 32, receives no
                // allowedScope.
                final String sourceText = this.retext( root, includeComments ) ;
                returnExpression = StringExpressionUtil
                    .getInstance()
                        .newExpression( model, sourceText, 2 );
                }
                break ;
        }
        return returnExpression;
    }

    /**
     * Builds a FractionOfTotalExpression from up to three arguments (zero-based): argument 0 is
     * the numerator, argument 1 the denominator-type text and argument 2 the denominator. The
     * numerator and denominator are compiled unless their text is "null" in any case. Each is
     * stored only when the compiled result is a DataItem; otherwise that part is left unset.
     */
    private ExpressionInterface compile_FractionOfTotalExpression
        ( final BusinessModel       model
        , final ParsedNode          node
        , final boolean             includeComments
        , final boolean             userops
        , final ResourceScope       allowedScope
        ) throws MetadataException
        {
        // the single child holds the argument list
        final ParsedNode [ ] children = node.getChildren();
        // Arguments are the children of the node's first child. A node without children yields an
        // empty array, meaning no arguments at all.
        final ParsedNode [ ] parms    = (children != null && children.length > 0) ?children[0].getChildren():new ParsedNode[0];
        final ParsedNode numItemNode  = parms.length > 0 ? parms[0] : null;
        final String numItemText      = numItemNode == null ? null : this.retext(numItemNode, false);
        final ExpressionInterface numItemExpr = numItemText != null && !numItemText.equalsIgnoreCase("null") ? this.newExpressionInterface( model
                                              , numItemNode
                                              , includeComments
                                              , userops
                                              , allowedScope
                                              ) : null;
        // The denominator item is argument 2, not argument 1. Argument 1 is read below as the
        // denominator type.
        final ParsedNode denItemNode  = parms.length > 2 ? parms[2] : null;
        final String denItemText      = denItemNode == null ? null : this.retext(denItemNode, false);
        final ExpressionInterface demItemExpr = denItemText != null && !denItemText.equalsIgnoreCase("null") ?
            this.newExpressionInterface
                ( model
                , denItemNode
                , includeComments
                , userops
                , allowedScope
                )
            : null
            ;
        final ParsedNode denTypeNode  = parms.length > 1 ? parms[1] : null;
        int denType = -1;
        // The type text is compared with its quotes, so the argument must be the quoted literal,
        // matched ignoring case. For example, 'Row Total' gives 2 and 'Column Subtotal' gives 5.
        final String denTypeText      = this.retext(denTypeNode, false);
        if ("'Subtotal of Category'".compareToIgnoreCase ( denTypeText ) == 0) //$NON-NLS-1$
          {
            denType = 0;
          }
        else if ("'Row Subtotal'".compareToIgnoreCase ( denTypeText ) == 0) //$NON-NLS-1$
            {
                denType = 4;
            }
            else if ("'Column Subtotal'".compareToIgnoreCase ( denTypeText ) == 0) //$NON-NLS-1$
              {
                  denType = 5;
              }
        else if ("'Grand Total'".compareToIgnoreCase ( denTypeText ) == 0) //$NON-NLS-1$
          {
            denType = 1;
          }
        else if ("'Row Total'".compareToIgnoreCase ( denTypeText ) == 0) //$NON-NLS-1$
          {
            denType = 2;
          }
        else if ("'Column Total'".compareToIgnoreCase ( denTypeText ) == 0) //$NON-NLS-1$
          {
            denType = 3;
          }
        else // try the numeric "Unknown Denominator Type" form
        {
          // MessageFormat treats '' as a literal apostrophe, so the pattern matches the quoted
          // form 'Unknown Denominator Type=[7]', which gives denType 7. Text that does not match
          // throws ParseException and leaves -1.
          final MessageFormat inFormat = new MessageFormat
            ("''Unknown Denominator Type=[{0,number,integer}]''"); //$NON-NLS-1$
          try {
            final Object objects[] = inFormat.parse(denTypeText);
            // The parsed number is cut to an int with intValue, and any value is accepted here,
            // not just 0 to 5.
            if (objects.length == 1 && objects[0] instanceof Number) {
              denType = ((Number)objects[0]).intValue();
            }
          }
          catch (ParseException pe) {
            denType = -1;
          }
        }
        // Keyword fallback on the lower-cased text, checked in this order: category gives 0, grand
        // gives 1, subtotal with row gives 4, subtotal without row gives 5, row without subtotal
        // gives 2, and anything else gives 3. 'Total by Category and Row' gives 0 because category
        // is tested first, and 'Sum' gives 3.
        if (denType == -1) { // guess the denominator type from keywords in the text
          String scanText = denTypeText.toLowerCase();
          int categoryMark = scanText.indexOf("category");//$NON-NLS-1$
          if (categoryMark != -1) {
            denType = 0;
          }
          else {
            int grandMark = scanText.indexOf("grand");//$NON-NLS-1$
            if (grandMark != -1) {
              denType = 1;
            }
            else {
              int subtotalMark = scanText.indexOf("subtotal");//$NON-NLS-1$
              if (subtotalMark != -1) {
                int rowMark = scanText.indexOf("row");//$NON-NLS-1$
                if (rowMark != -1) {
                  denType = 4;
                }
                else {
                  denType = 5;
                }
              }
              else {
                int rowMark = scanText.indexOf("row");//$NON-NLS-1$
                if (rowMark != -1) {
                  denType = 2;
                }
                else {
                  denType = 3;
                }
              }
            }
          }
        }
        final FractionOfTotalExpression fot = new FractionOfTotalExpression();
        // A numerator or denominator that compiled to something other than a DataItem, such as a
        // function call, is not stored on the result.
        final DataItem numerator     = numItemExpr instanceof DataItem ? (DataItem)numItemExpr : null;
        final DataItem denominator   = demItemExpr instanceof DataItem ? (DataItem)demItemExpr : null;
        if ( numerator != null ) {
          fot.setNumerator(numerator);
        }
        if (denType != -1)    {
          fot.setDenominatorType(denType);
        }
        if ( denominator != null ) {
          fot.setDenominator(denominator);
        }
        return fot;
      }
    
    /**
     * Builds a DataItemFormattingExpression from up to three arguments: the data item, then two
     * flag arguments whose accepted spellings overlap, so either flag can be set from either
     * position. The defaults are formatted true and character-formatted-when-no-format false.
     * Argument 2 is applied after argument 1, so on a conflict argument 2 wins. For example,
     * (item, 'unformatted', 'charFormattedWhenNoFormat') gives false and true.
     */
    private ExpressionInterface compile_DataItemFormattingExpression
        ( final BusinessModel       model
        , final ParsedNode          node
        , final boolean             includeComments
        , final boolean             userops
        , final ResourceScope       allowedScope
        ) throws MetadataException
    {
        // the single child holds the argument list
        final ParsedNode [ ] children = node.getChildren();
        final ParsedNode [ ] parms    = (children != null && children.length > 0) ?children[0].getChildren():new ParsedNode[0];
        final ParsedNode numItemNode  = parms.length > 0 ? parms[0] : null;
        final String diItemText      = numItemNode == null ? null : this.retext(numItemNode, false);
        // The item is compiled unless its text is "null" in any case. Whatever it compiles to is
        // checked for DataItem only at the end.
        final ExpressionInterface diItemExpr = diItemText != null && !diItemText.equalsIgnoreCase("null") ? this.newExpressionInterface( model
                                              , numItemNode
                                              , includeComments
                                              , userops
                                              , allowedScope
                                              ) : null; // DataItem being formatted
        //
        boolean isFormatted = true;
        boolean isCharacterFormattedWhenNoFormat = false;
        final ParsedNode parm2node  = parms.length > 1 ? parms[1] : null;
            if (parm2node != null) {
                final String parm2text      = this.retext(parm2node, false);
                // In argument 1, bare true and false and the quoted 'true' and 'false' refer to
                // the formatted flag. Empty or "null" text keeps the default.
                if (parm2text == null || parm2text.length() == 0 ||
                            "'formatted'".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                               "formatted='true'".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                                  "true".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                                     "null".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                                        "'true'".compareToIgnoreCase( parm2text ) == 0 ) { //$NON-NLS-1$
                    // the default is already as we initialized it
                    isFormatted = true;
                }
                else if ( "'unformatted'".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                            "formatted='false'".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                                "false".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                                    "'false'".compareToIgnoreCase( parm2text ) == 0 ) { //$NON-NLS-1$
                    isFormatted = false; // raw data item value
                }
                else if ( "'charNotFormattedWhenNoFormat'".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                            "charFormattedWhenNoFormat='false'".compareToIgnoreCase( parm2text ) == 0 //$NON-NLS-1$
                        ) {
                    // Argument 1 may instead name the character flag, which leaves isFormatted at
                    // its default of true.
                    isCharacterFormattedWhenNoFormat = false;
                }
                else if ( "'charFormattedWhenNoFormat'".compareToIgnoreCase( parm2text ) == 0 || //$NON-NLS-1$
                            "charFormattedWhenNoFormat='true'".compareToIgnoreCase( parm2text ) == 0 //$NON-NLS-1$
                        ) {
                    isCharacterFormattedWhenNoFormat = true;
                }
                else {
                    // Any unrecognised spelling throws with the whole call's rendered text, not
                    // just the bad argument.
                    throw new MetadataException
                        ( MetadataException.newMessage
                              ( Messages.getBundleName()
                              , "FormatterExpressionizer.Error.DataItemFormattingExpression.InvalidFormattedParm.fmt.txt" //$NON-NLS-1$
                              , new Object [] { this.retext( node, includeComments ) }
                              )
                          );
                }
            }
        //
        final ParsedNode parm3node  = parms.length > 2 ? parms[2] : null;
            if (parm3node != null) {
                final String parm3text      = this.retext(parm3node, false);
                // In argument 2, the bare true and false spellings refer to the character flag
                // instead, and empty or "null" text sets that flag false. Only the spelled-out
                // formatted forms reach isFormatted.
                if ( parm3text == null || parm3text.length() == 0 ||
                            "'charNotFormattedWhenNoFormat'".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                            "charFormattedWhenNoFormat='false'".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                                "null".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                                    "false".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                                        "'false'".compareToIgnoreCase( parm3text  ) == 0 ) { //$NON-NLS-1$
                    isCharacterFormattedWhenNoFormat = false;
                }
                else if ( "'charFormattedWhenNoFormat'".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                            "charFormattedWhenNoFormat='true'".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                                "true".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                                    "'true'".compareToIgnoreCase( parm3text  ) == 0 ) { //$NON-NLS-1$
                    isCharacterFormattedWhenNoFormat = true;
                }
                else if ( "'formatted'".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                            "formatted='true'".compareToIgnoreCase( parm3text  ) == 0 //$NON-NLS-1$
                        ) {
                    isFormatted = true;
                }
                else if ( "'unformatted'".compareToIgnoreCase( parm3text  ) == 0 || //$NON-NLS-1$
                            "formatted='false'".compareToIgnoreCase( parm3text  ) == 0 //$NON-NLS-1$
                        ) {
                    isFormatted = false;
                }
                else {
                    // As for argument 1, an unrecognised spelling throws, here with the
                    // character-format message key.
                    throw new MetadataException
                        ( MetadataException.newMessage
                              ( Messages.getBundleName()
                              , "FormatterExpressionizer.Error.DataItemFormattingExpression.InvalidCharFormatParm.fmt.txt" //$NON-NLS-1$
                              , new Object [] { this.retext( node, includeComments ) } 
                              )
                          );
                }
            }
        //
        final DataItemFormattingExpression dife = new DataItemFormattingExpression();
        // A data item argument that did not compile to a DataItem, or a "null" argument, leaves
        // the item null, and setDataItem is still called with it.
        final DataItem item    = diItemExpr instanceof DataItem ? (DataItem)diItemExpr : null;
        dife.setDataItem(item);
        dife.setIsFormatted ( isFormatted );
        dife.setIsCharacterFormattedWhenNoFormat ( isCharacterFormattedWhenNoFormat );
        return dife;
    }

    /**
     * Maps upper-case NAME,MODIFIER,ARGCOUNT keys to aggregate IDs. All 36 entries have argument
     * count 1, with one ALL entry and one DISTINCT entry for each of 18 names, so any other
     * argument count misses. The shown code fills it in the static block and reads it only in
     * findAggregate.
     */
    static final Map < String, FunctionNameID > _lookupMap = new HashMap<> ( );

    static {
        _lookupMap.put("AVG,ALL,1", FunctionNameID.AVG);  //$NON-NLS-1$
        _lookupMap.put("SUM,ALL,1", FunctionNameID.SUM); //$NON-NLS-1$
        _lookupMap.put("MEAN,ALL,1", FunctionNameID.MEAN); //$NON-NLS-1$
        _lookupMap.put("FREQ,ALL,1", FunctionNameID.FREQ); //$NON-NLS-1$
        _lookupMap.put("COUNT,ALL,1", FunctionNameID.COUNT); //$NON-NLS-1$
        _lookupMap.put("N,ALL,1", FunctionNameID.N); //$NON-NLS-1$
        _lookupMap.put("NMISS,ALL,1", FunctionNameID.NMISS); //$NON-NLS-1$
        _lookupMap.put("MAX,ALL,1", FunctionNameID.MAX); //$NON-NLS-1$
        _lookupMap.put("MIN,ALL,1", FunctionNameID.MIN); //$NON-NLS-1$
        _lookupMap.put("CV,ALL,1", FunctionNameID.CV); //$NON-NLS-1$
        _lookupMap.put("CSS,ALL,1", FunctionNameID.CSS); //$NON-NLS-1$
        _lookupMap.put("PRT,ALL,1", FunctionNameID.PRT); //$NON-NLS-1$
        _lookupMap.put("RANGE,ALL,1", FunctionNameID.RANGE); //$NON-NLS-1$
        _lookupMap.put("STD,ALL,1", FunctionNameID.STD); //$NON-NLS-1$
        _lookupMap.put("STDERR,ALL,1", FunctionNameID.STDERR); //$NON-NLS-1$
        _lookupMap.put("T,ALL,1", FunctionNameID.T); //$NON-NLS-1$
        _lookupMap.put("USS,ALL,1", FunctionNameID.USS); //$NON-NLS-1$
        _lookupMap.put("VAR,ALL,1", FunctionNameID.VAR); //$NON-NLS-1$
        _lookupMap.put("AVG,DISTINCT,1", FunctionNameID.AVG_DISTINCT);  //$NON-NLS-1$
        _lookupMap.put("SUM,DISTINCT,1", FunctionNameID.SUM_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("MEAN,DISTINCT,1", FunctionNameID.MEAN_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("FREQ,DISTINCT,1", FunctionNameID.FREQ_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("COUNT,DISTINCT,1", FunctionNameID.COUNT_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("N,DISTINCT,1", FunctionNameID.N_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("NMISS,DISTINCT,1", FunctionNameID.NMISS_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("MAX,DISTINCT,1", FunctionNameID.MAX_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("MIN,DISTINCT,1", FunctionNameID.MIN_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("CV,DISTINCT,1", FunctionNameID.CV_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("CSS,DISTINCT,1", FunctionNameID.CSS_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("PRT,DISTINCT,1", FunctionNameID.PRT_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("STD,DISTINCT,1", FunctionNameID.STD_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("RANGE,DISTINCT,1", FunctionNameID.RANGE_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("STDERR,DISTINCT,1", FunctionNameID.STDERR_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("T,DISTINCT,1", FunctionNameID.T_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("USS,DISTINCT,1", FunctionNameID.USS_DISTINCT); //$NON-NLS-1$
        _lookupMap.put("VAR,DISTINCT,1", FunctionNameID.VAR_DISTINCT); //$NON-NLS-1$
    }
    
    /**
     * Builds the key from the trimmed name, ALL or DISTINCT, and parms.size(), upper-cased, and
     * returns null when the table has no entry. For example, " sum " with a type-327694 modifier
     * and one argument looks up "SUM,DISTINCT,1" and returns SUM_DISTINCT. A modifier of neither
     * type counts as ALL, and sprops is not consulted.
     */
    private FunctionNameID findAggregate
        ( final ServerProperties    sprops
        , final String              functionName
        , final ParsedNode          modifier
        , final List   < ? extends ExpressionInterface >  parms
        ) {
        String modText = "ALL"; //$NON-NLS-1$
        if (modifier != null) {
            if (modifier.getType() == 327693) {
                modText = "ALL"; //$NON-NLS-1$
            }
            else if (modifier.getType() == 327694) {
                modText = "DISTINCT"; //$NON-NLS-1$
            }
        }
        // key is NAME,MODIFIER,ARGCOUNT
        final String lookupValue = functionName.trim()+','+modText+','+parms.size();
        // Upper-casing makes the lookup ignore the case of the name, because every key in
        // _lookupMap is upper-case.
        final String key = lookupValue.toUpperCase();
        final FunctionNameID functID = _lookupMap.get(key);
        return functID;
    }
    
    /**
     * Scans the server's function list in list order and returns the first function that passes
     * three tests: its trimmed syntax token equals the trimmed name ignoring case, it has a
     * non-empty syntax template for this argument count, and it reports a compatible signature for
     * the compiled arguments. Returns null when none passes. Distinct functions and those in the
     * aggregate or counting-aggregate categories are skipped, so such entries are never returned
     * here.
     */
    private Function findFunction
        ( final ParsedNode          node
        , final ServerProperties    sprops
        , final String              functionName
        , final List   < ? extends ExpressionInterface >  parms
        )
        {
        final int              argLen   = parms.size( );
        Function match = null;
        final String compName = functionName.trim();
        final List < Function > functions = sprops.getFunctions();
        final Iterator< Function > iterFunctions = functions.iterator( );
        // The loop stops at the first match, so when two entries share a token and both accept the
        // arguments, the one earlier in the list wins.
        while ( iterFunctions.hasNext() && match == null ) {
            final Function function = iterFunctions.next( );
            final boolean ignore = function.isDistinct()
                    || function.isInCategory(Category.CAT_AGGREGATE)
                    || function.isInCategory(Category.CAT_COUNTING_AGGREGATE);
            if (!ignore)
            {
                final String fSyntaxToken = function.getSyntaxToken().trim();
                if (compName.compareToIgnoreCase( fSyntaxToken ) == 0) {
                    final String argSigTemp = function.getSyntaxTemplateFor(argLen);
                    // A function without a syntax template for this many arguments is passed over
                    // before its signatures are checked. A name the server knows only with two
                    // arguments does not match a one-argument call.
                    if (argSigTemp != null && argSigTemp.length() != 0)
                    {
                        final FunctionSignature fSig = function.getCompatibleSignature( parms );
                        if (fSig != null) {
                            match = function;
                        }
                    }
                }
            }
        }
        return match;
    }

    /**
     * Returns findFunction's match, or else USER_FN: an unknown function's name is then inserted
     * at index 0 of parms as a type-11 constant, after the arguments have been matched, so USER_FN
     * receives (name, arg1, arg2, ...). Throws if the server has no USER_FN either.
     */
    private Function findFunctionOrUserFn
        ( final ParsedNode          node
        , final ServerProperties    sprops
        , final String              functionName
        , final List < ExpressionInterface > parms
        ) throws MetadataException
        {
        Function func = this.findFunction( node, sprops, functionName, parms );
        if (func == null) {
            parms.add( 0, this.newStringConstant( 11, functionName ) ) ;
            func = this.findFunctionByID( sprops, FunctionNameID.USER_FN );
        }
        return func;
    }

    /**
     * Appends to values rather than replacing it. A non-list node adds one compiled entry, a list
     * node (327682) adds one entry per child in child order, and a null node adds nothing.
     */
    private void compile_listParms
        ( final BusinessModel       model
        , final List< ? super ExpressionInterface > values
        , final ParsedNode          listNode
        , final boolean             includeComments
        , final boolean             userops
        , final ResourceScope       allowedScope
        ) throws MetadataException
        {
        if (listNode != null)
            {
            if (  listNode.getType ()
               != 327682
               ) {
                values.add(this.newExpressionInterface ( model,
                                                         listNode,
                                                         includeComments,
                                                         userops,
                                                         allowedScope) ) ;
            } else {
                final ParsedNode [ ] listElements = listNode.getChildren();
                for (int i = 0; i < listElements.length; ++i)
                {
                  ExpressionInterface value = null ;
                  final ParsedNode nodeInList = listElements[i];

                  // When SASQueryServices.BiqNoNegParens is set to a T/Y value, a signed
                  // numeric constant becomes one constant with the sign in its value.
                  String fixid=null;
                  // The setting is read again for every list element: first the system property,
                  // then, if that is unset, the environment variable of the same name. A
                  // SecurityException on either read prints its stack trace and counts as unset.
                  try{
                    fixid = System.getProperty("SASQueryServices.BiqNoNegParens"); //$NON-NLS-1$
                    }catch (SecurityException se)
                       {
                          se.printStackTrace();
                          fixid = null;
                       }
                  if (fixid==null) {
                     try{
                     fixid = System.getenv("SASQueryServices.BiqNoNegParens"); //$NON-NLS-1$
                     }catch (SecurityException se)
                         {
                         se.printStackTrace();
                         fixid = null;
                         }
                  }
                  if (fixid != null) {
                    final String val = fixid.trim().toUpperCase();
                    // Only the first character of the trimmed, upper-cased value matters. true,
                    // yes, T or y enable folding, while false, 1 or an empty value do not.
                    if ( val.length() > 0 && ( val.charAt(0)=='T' || val.charAt(0)=='Y' )) {
                        final int type = nodeInList.getType();
                        // 65537 is unary plus, 65538 unary minus
                        if ((type == 65537) ||
                                (type == 65538) ) {
                          final ParsedNode [] subNodes = nodeInList.getChildren();
                          if (subNodes != null && subNodes.length > 0 && subNodes[0] != null)
                          {
                            ParsedNode subNode2 = subNodes[0];
                            // Folding applies only when the signed node's first child is a
                            // type-327686 node. A unary-minus node over a 327686 node whose
                            // rendered text is 5 becomes one ConstantExpression valued "-5"
                            // instead of NEGATION(5).
                            if (subNode2.getType()==327686 )
                            {
                              value = this.newExpressionInterface ( model,
                                                                    subNode2,
                                                                    includeComments,
                                                                    userops,
                                                                    allowedScope
                                                                    ) ;
                              if (value instanceof ConstantExpression ) {
                                // The sign is put in front of the value's text, and plus is
                                // written out too, so a unary-plus node over 5 gives "+5".
                                final String value1 = ( ( type == 65538 ) ?
                                        "-" : "+" ) + String.valueOf(((ConstantExpression)value).getValue()); //$NON-NLS-1$
                                  ((ConstantExpression)value).setValue(value1);
                              } else {
                                // If the child did not compile to a ConstantExpression, value is
                                // reset so that the whole signed node is compiled normally below.
                                value = null;
                              }
                            }
                          }
                        }
                    }
                  }

                  // Every element that was not folded, which is every element when the setting is
                  // off, is compiled as a whole here.
                  if (value == null) {
                      value = this.newExpressionInterface ( model,
                          nodeInList,
                          includeComments,
                          userops,
                          allowedScope
                          );
                    }

                  values.add( value );
                }
            }
         }
    }

    /**
     * Appends two entries for one when node: its compiled condition from child 0 and its compiled
     * result from child 1. node must have type typeWNoperator and child 1 must be type 327732;
     * otherwise a MetadataException carries the node's text and the offending child's text.
     */
    private void complie_whenThenValues
        ( final BusinessModel       model
        , final List< ? super ExpressionInterface > whenThenValues
        , final ParsedNode          node
        , final boolean             includeComments
        , final boolean             userops
        , final ResourceScope       allowedScope
        , final int                 typeWNoperator
        )
        throws MetadataException
        {
        final ParsedNode [] children = node.getChildren();
        if ( node.getType()  != typeWNoperator )
            {
              throw new MetadataException ( MetadataException.newMessage
                  ( Messages.getBundleName()
                  , "FormatterExpressionizer.Error.InvalidCaseStatementWhen.fmt.txt" //$NON-NLS-1$
                  , new Object [] { this.retext( node, includeComments )
                                  , this.retext( children [ 0 ], includeComments ) } 
                  )
                );
            }
        // The condition is compiled with the caller's flags, so with userops off a comparison here
        // becomes a conditional object.
        final ExpressionInterface whenValue = this.newExpressionInterface ( model
                                                                          , children [ 0 ]
                                                                          , includeComments
                                                                          , userops
                                                                          , allowedScope
                                                                          )
                                                                          ;
        whenThenValues.add( whenValue ); // WHEN conditional here
        if ( children [ 1 ].getType() != 327732 )
            {
            throw new MetadataException ( MetadataException.newMessage
                ( Messages.getBundleName()
                , "FormatterExpressionizer.Error.InvalidCaseStatementThen.fmt.txt" //$NON-NLS-1$
                , new Object [] { this.retext( node, includeComments )
                                , this.retext( children [ 1 ], includeComments ) } 
                )
              );
            }
        // Child 1 is compiled through case 327732, which yields its first child, so the entry
        // added is the result itself and not a wrapper.
        final ExpressionInterface thenValue = this.newExpressionInterface ( model
                                                                          , children [ 1 ]
                                                                          , includeComments
                                                                          , userops
                                                                          , allowedScope
                                                                          )
                                                                          ;
        whenThenValues.add( thenValue ); // THEN result here
    }

    /**
     * Appends the entries of a CASE to parms, after anything the caller has already added, such as
     * the simple-case operand. list is either a list node whose children are the entries or a
     * single when node of the allowed type; any other type throws with the CASE text and the list
     * text.
     */
    private void compile_caseParms
        ( final BusinessModel       model
        , final List< ? super ExpressionInterface > parms
        , final ParsedNode          node
        , final ParsedNode          list
        , final boolean             includeComments
        , final boolean             userops
        , final ResourceScope       allowedScope
        , final int                 whenNodeTypeAllowed
        ) throws MetadataException
        {
        final ParsedNode [] whenThenElses ;
        if ( list.getType() == 327682 )
            {
            whenThenElses  = list.getChildren();
            }
        else if ( list.getType() == whenNodeTypeAllowed )
            {
            // A single when node is wrapped in a one-element array so the steps below treat both
            // shapes the same way.
            whenThenElses = new ParsedNode [ ] { list };
            }
        else
          {
          throw new MetadataException
              ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.InvalidCaseStatementList.fmt.txt" //$NON-NLS-1$
                    , new Object [] { this.retext( node, includeComments )
                                    , this.retext( list, includeComments ) }
                    )
                );
          }
        // there must be at least one when
        final ParsedNode whenNode = whenThenElses [ 0 ];
        // The first entry must be a when node of the allowed type, which complie_whenThenValues
        // checks, and it adds two flat entries.
        this.complie_whenThenValues( model
                                   , parms
                                   , whenNode
                                   , includeComments
                                   , userops
                                   , allowedScope
                                   , whenNodeTypeAllowed
                                   )
                                   ;
        // Later entries are each compiled whole. A later when node becomes one CASE_WHENTHEN call
        // through case 327730 or 327731, and a node of another type, such as 327733, adds what it
        // compiles to.
        for (int i = 1; i < whenThenElses.length; ++i) {
            {
            final ParsedNode nextNode = whenThenElses [ i ];
            if ( nextNode.getType ( ) != whenNodeTypeAllowed )
                {
                parms.add(this.newExpressionInterface ( model
                                                      , nextNode
                                                      , includeComments
                                                      , userops
                                                      , allowedScope
                                                      ) )
                                                      ;
                }
            else if ( nextNode.getType () == 327733 )
                {
                throw new MetadataException ( MetadataException.newMessage
                    ( Messages.getBundleName()
                    , "FormatterExpressionizer.Error.InvalidCaseStatementWhenElse.fmt.txt" //$NON-NLS-1$
                    , new Object [] { this.retext( node, includeComments )
                                    , this.retext( nextNode, includeComments ) } 
                    )
                  );
                }
            else
                {
                parms.add( this.newExpressionInterface ( model
                                                       , nextNode
                                                       , includeComments
                                                       , userops
                                                       , allowedScope
                                                       )
                                                       )
                                                       ;
                }
            }
        }
    }

    /**
     * The FunctionNameID overloads share one pattern: look up the server's function for the ID,
     * throw with the ID as the message argument when the server has none, and wrap the arguments
     * in a FunctionCall. This overload takes a prepared argument list, as the IN path builds.
     */
    private ExpressionInterface newFunction
        (final ServerProperties sprops
        ,       FunctionNameID   fid
        ,       List<ExpressionInterface> expressions
        ) throws MetadataException {
        final Function    function   = sprops.getFunctionByNameID ( fid ) ;
        if (function == null)
            {
            throw new MetadataException ( MetadataException.newMessage
                ( Messages.getBundleName()
                , "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt" //$NON-NLS-1$
                , new Object [] { fid }
                )
              );
            }
        return new FunctionCall ( function, expressions ) ;
    }

    /**
     * One-argument form, used for PARENTHESIS, UNITY, NEGATION, NOT and the null and missing
     * tests.
     */
    private ExpressionInterface newFunction
        (final ServerProperties sprops
        ,       FunctionNameID   fid
        ,       ExpressionInterface expression
        ) throws MetadataException {
        final Function    function   = sprops.getFunctionByNameID ( fid ) ;
        if (function == null)
            {
            throw new MetadataException ( MetadataException.newMessage
                ( Messages.getBundleName()
                , "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt" //$NON-NLS-1$
                , new Object [] { fid }
                )
              );
            }
        return new FunctionCall ( function, expression ) ;
    }

    /**
     * Two-argument form, used by the binary operators, comparisons, comment wrappers, PUT and
     * INPUT, and the two-operand predicates.
     */
    private ExpressionInterface newFunction
        (final ServerProperties sprops
        ,       FunctionNameID   fid
        ,       ExpressionInterface expression1
        ,       ExpressionInterface expression2
        ) throws MetadataException {
        final Function    function   = sprops.getFunctionByNameID ( fid ) ;
        if (function == null)
            {
            throw new MetadataException ( MetadataException.newMessage
                ( Messages.getBundleName()
                , "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt" //$NON-NLS-1$
                , new Object [] { fid }
                )
              );
            }
        return new FunctionCall ( function, expression1, expression2 ) ;
    }

    /**
     * Three-argument form, used by INPUT_Q, BETWEEN and NOT_BETWEEN, and LIKE with an escape.
     */
    private ExpressionInterface newFunction
        (final ServerProperties sprops
        ,       FunctionNameID   fid
        ,       ExpressionInterface expression1
        ,       ExpressionInterface expression2
        ,       ExpressionInterface expression3
        ) throws MetadataException {
        final Function    function   = sprops.getFunctionByNameID ( fid ) ;
        if (function == null)
            {
            throw new MetadataException ( MetadataException.newMessage
                ( Messages.getBundleName()
                , "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt" //$NON-NLS-1$
                , new Object [] { fid }
                )
              );
            }
        return new FunctionCall ( function, expression1, expression2, expression3 ) ;
    }

    /**
     * Same lookup and error as the newFunction overloads, but returns the Function itself so the
     * caller can build its own argument list, as the CASE, aggregate and USER_FN paths do.
     */
    private Function findFunctionByID
        (final ServerProperties sprops
        , final FunctionNameID   fid
        ) throws MetadataException {
        final Function    function   = sprops.getFunctionByNameID ( fid ) ;
        if (function == null)
            {
            throw new MetadataException ( MetadataException.newMessage
                ( Messages.getBundleName()
                , "FormatterExpressionizer.Error.InvalidFunctionNameID.fmt.txt" //$NON-NLS-1$
                , new Object [] { fid }
                )
              );
            }
        return function;
    }

    /**
     * Takes an already resolved Function and builds the call without any lookup or null check;
     * sprops is not used.
     */
    private ExpressionInterface newFunction
        ( final ServerProperties        sprops
        , final Function                fn
        , final List< ? extends ExpressionInterface> exprList
        ) {
        return new FunctionCall ( fn, exprList );
    }

    /**
     * Creates a ConstantExpression whose value is the given text and whose expression type is the
     * caller's number. The shown code uses types 2, 3, 10 and 11.
     */
    private ExpressionInterface newStringConstant( int type, String text) {
        final ConstantExpression se = new ConstantExpression () ;
        se.setExpressionType    ( type ) ;
        se.setValue             ( text ) ;
        return se;
    }

    /**
     * Creates a StringExpression that holds raw text. The quoted-literal cases use it with type 3
     * after re-quoting the text.
     */
    private ExpressionInterface newStringExpression( int type, String text ) {
        final StringExpression se = new StringExpression () ;
        se.setExpressionType    ( type ) ;
        se.setText              ( text ) ;
        return se;
    }

//
// Private Constants
//

    private static final String NULL_STR = "NULL" ; //$NON-NLS-1$
    /**
     * NULL_STR and MISSING_STR are the only right-hand texts that the IS and IS NOT cases accept,
     * compared ignoring case.
     */
    private static final String MISSING_STR = "MISSING" ; //$NON-NLS-1$
}
