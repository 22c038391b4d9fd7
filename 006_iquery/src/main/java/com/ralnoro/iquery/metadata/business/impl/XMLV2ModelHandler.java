package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.ModelVersion;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Content and error handler which processes the DefinitionPartV2 stream and
 * constructs the business model.
 * <p>
 * 
 * This handler uses a stack of "RelatedObjectLists" to keep track of related
 * objects found at the various levels of nesting. A new list is pushed when the
 * beginning of a relationship element is detected, and related objects are
 * added to it for as long as it is open. When the end of the relationship
 * element is detected, the list is handed to the holder of the parent object.
 * <p>
 * 
 * Each object element being read has a RelatedObjectListsHolder (which holds
 * one RelatedObjectList per relationship). When the object element ends, the
 * holder and the RelatedObjectLists inside it are returned to pools so that
 * they can be recycled during the rest of the reading.
 * <p>
 * 
 * Additionally, while reading a model, the current model context will either be
 * for the outermost model or for an inner model. A new inner context is pushed
 * when the definition of an inner model starts and popped when it ends.
 */
public final class XMLV2ModelHandler extends DefaultHandler {

	// Record of the location of elements currently open in the document, for use
	// in error messages.
	// Most recently opened XML element will be at the top of the stack.
	private UnsynchronizedStack _elementLocationStack = new UnsynchronizedStack();

	// A stack of RelatedObjectListsHolders, one per object element currently open.
	// The most recently opened object element's holder is at the top of the stack.
	// When a holder is no longer needed, the contained RelatedObjectLists are
	// moved to the pool of RelatedObjectLists and the holder is moved to the
	// pool of holders, in order to reduce the cost of object instantiation.
	private UnsynchronizedStack _relatedObjectHoldersStack = new UnsynchronizedStack();

	// Stack of RelatedObjectList's, one per relationship element currently open.
	private UnsynchronizedStack _relatedObjectListsStack = new UnsynchronizedStack();
	
	/**
	 * True when the last open element handled here is an object or use element, so its children
	 * are relationship elements.
	 */
	private boolean _processingObjectOrObjectUseElement = false;

	/**
	 * The first object-level element is read as the outermost model. Every later one is an
	 * ordinary or inner object.
	 */
	private boolean _hasOutermostModelElementBeenRead = false;

	// The model being read; inner models share its session and service.
	private AbstractModel _outermostModel;

	/**
	 * Non-null only while an object is consuming attributes or related objects.
	 */
	private AbstractBase _objectDoingConsumption = null;

	/**
	 * When true, element names are compared by identity only.
	 */
	private boolean _parserIsInterningStrings = false;

	/**
	 * Set when an ExternalResources relationship opens and cleared when it ends. While set, object
	 * elements are read as external resources and model contexts are not pushed.
	 */
	private boolean _insideExternalResourcesElement = false;

	/**
	 * Starts as the outermost model's context. Each inner model element pushes a new context and
	 * popModelContext returns to the outer one.
	 */
	private ReadingContextV2 _currentModelReadingContext;

	// When the content of an element belongs to a different handler,
	// the SAX events are passed on to that handler until its adapter
	// reports that it is done.
	private ContentHandler _integratedObjectHandler;

	/**
	 * Set together with _integratedObjectHandler. Reports when the foreign content has ended.
	 */
	private IntegratedObjectHandlerAdapter _integratedObjectHandlerAdapter;

	/**
	 * Re-pointed at the current context whenever an inner model context is pushed or popped.
	 */
	private AttributesProvider _attributesProvider;

	private static final Logger _logger = LogManager.getLogger(XMLV2ModelHandler.class);

	/**
	 * Read-flow tracing logger. Its debug check guards building the message strings.
	 */
	private static final Logger _perfRFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");

	public XMLV2ModelHandler(ReadingContextV2 readingContext) {
		_currentModelReadingContext = readingContext;
		_attributesProvider = new AttributesProvider(readingContext, 20);
		_outermostModel = readingContext.getModelBeingRead();
	}

	/**
	 * The attributes provider must follow every context change, or attributes would resolve
	 * against the wrong model.
	 */
	private void pushModelContext(AbstractModel innerModel) {
		_currentModelReadingContext = _currentModelReadingContext.newInnerModelContext(innerModel);
		_attributesProvider.resetContext(_currentModelReadingContext);
	}

	private void popModelContext() {
		_currentModelReadingContext = _currentModelReadingContext.getOuterModelContext();
		_attributesProvider.resetContext(_currentModelReadingContext);
	}

	/**
	 * Called by the model reader in order to initialize this handler with how the parser instance in use has been setup.
	 * @param isInterningStrings whether the parser interns element and attribute names
	 */
	void setParserIsInterningStrings(boolean isInterningStrings) {
		_parserIsInterningStrings = isInterningStrings;
		_attributesProvider.setParserIsInterningStrings(isInterningStrings);
	}

	/**
	 * Processes the XML start element in terms of the business model being
	 * constructed.
	 * 
	 * @param namespaceURI
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * @param atts
	 *            The attributes attached to the element. If there are no
	 *            attributes, it shall be an empty Attributes object.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Only builds the attribute string when read-flow debugging is on.
		if (_perfRFDLogger.isDebugEnabled()) {
			// Expensive to call.
			String attrsString = attrsDebugString(atts);
			ExtraLoggingContexts.debugLogReadFlowDetails(">> startElement(): qName=" + qName + ", uri=" + namespaceURI
					+ ", localName=" + localName + ", attributes=" + attrsString);
		}

		String elementName = qName;

		_elementLocationStack.push(elementName);

		if (_integratedObjectHandler == null) // not currently integrating foreign XML
		{
			if (_processingObjectOrObjectUseElement)
			{
				// a relationship
				handleNewRelationshipElement(elementName, atts);
			} else // an object element or object use element
			{
				_attributesProvider.reinitializeForConsumptionOfAttributes(atts);

				// The first object-level element of the document is the outermost model. It is not
				// added to any relationship list because none is open yet.
				if (!_hasOutermostModelElementBeenRead) {
					handleOutermostModelElement();
					_hasOutermostModelElementBeenRead = true;
				} else {
					AbstractBase obj = null;
					
					// Any element name ending in "Use" takes the use-element path, including names
					// that are then not recognized.
					boolean useElement = elementName.endsWith("Use");  // trailing-use
					if (useElement) {
						obj = handleNewObjectUseElement(elementName);
					} else {
						obj = handleNewObjectElement(elementName);
					}
					if (obj != null) {
						// An object element that is not the outermost model always sits inside a
						// relationship element, so the list on top of the stack belongs to that
						// relationship.
						RelatedObjectList referencedItems = (RelatedObjectList) _relatedObjectListsStack.peek();
						referencedItems.add(obj);
					} else // object element was not recognized or object use
							// element's attribute value was not recognized
					{
						// A recognized integrated object is recorded in the enclosing
						// relationship's list as its adapter, in place of a model object.
						boolean recognizedAsIntegratedObject = setupIntegratedObjectHandling(elementName);
						if (!recognizedAsIntegratedObject) {
							// An unknown element name is only logged as a warning. The element
							// still gets a placeholder, so the element nesting and the holder
							// stack stay balanced.
							reportUnrecognizedXMLElementName(elementName);

							if (useElement){
								handleUnrecognizedObjectUseElement(elementName);
							} else {
								handleUnrecognizedObjectElement(elementName);
							}
						}
					}
				}

			}
		}
		// If setupIntegratedObjectHandling just installed a handler, the element that triggered it
		// is forwarded here as well, so the foreign handler sees its own root start tag.
		if (_integratedObjectHandler != null) {
			// not the else because the block above might also set it.
			ExtraLoggingContexts.debugLogReadFlowDetails("      passing startElement info onto an integrated object handler.");
			_integratedObjectHandler.startElement(namespaceURI, localName, qName, atts);
		} else {
			// Object and relationship elements alternate in the document, so each start flips
			// between the two levels and the matching end flips back. Use elements flip too, even
			// though they push no holder. The start of an element handed to an integrated handler
			// does not flip, and neither does its end (see endElement).
			_processingObjectOrObjectUseElement = !_processingObjectOrObjectUseElement;
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<< startElement");
	}
	
	private boolean setupIntegratedObjectHandling(String elementName) throws SAXException {
		IntegratedObjectHandlerAdapter adapter = IntegratedObjectHandlerAdapter.newAdapterForElement(elementName, _currentModelReadingContext); 
		if (adapter != null) {
			RelatedObjectList relatedObjectsList = (RelatedObjectList)_relatedObjectListsStack.peek();
			relatedObjectsList.add(adapter);
			_integratedObjectHandler = adapter.getContentHandler();
			_integratedObjectHandlerAdapter = adapter;
		}
		return adapter != null;
	}

	/**
	 * Receive notification of the end of an element.
	 *
	 * @param namespaceURI
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified XML 1.0 name (with prefix), or the empty string
	 *            if qualified names are not available.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">> endElement(): qName=" + qName + ", uri=" + namespaceURI
					+ ", localName=" + localName);
		}
		if (_integratedObjectHandler != null) {
			ExtraLoggingContexts.debugLogReadFlowDetails("      passing endElement info onto foreign handler.");
			_integratedObjectHandler.endElement(namespaceURI, localName, qName);
			// The adapter decides when the foreign content is over. Until then every start, end
			// and characters event goes to it. The toggle is skipped here to mirror the skipped
			// toggle at the start.
			if (_integratedObjectHandlerAdapter.isDone()) {
				ExtraLoggingContexts.debugLogReadFlowDetails(">>    end using foreign XML handler.");
				_integratedObjectHandler = null;
				_integratedObjectHandlerAdapter = null;
			}
		} else {
			// Not integrating content
			String elementName = qName;

			if (_processingObjectOrObjectUseElement) // not relationship
			{
				// Use elements never push a RelatedObjectListsHolder, so only real object elements
				// may pop one here.
				if (!elementName.endsWith("Use"))  // not an "...Use"
				{
					// is not a trailing-object-use element 
					handleEndObjectElement();
				}
				
			} else {
				handleEndRelationshipElement(elementName);
			}
			_processingObjectOrObjectUseElement = !_processingObjectOrObjectUseElement;
		}

		// Runs for every element, integrated or not, to match the unconditional push in
		// startElement and keep the location stack balanced.
		_elementLocationStack.removeTOS();

		ExtraLoggingContexts.debugLogReadFlowDetails("<< endElement");
	}

	private void handleNewRelationshipElement(String elementName, Attributes attrs) throws SAXException {
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleNewRelationshipElement():  elementName=" + elementName);
		}

		RelatedObjectList acquired = acquireRelatedObjectList(elementName);
		_relatedObjectListsStack.push(acquired);

		// Relationship elements take no attributes. Only the first one is reported, as a warning.
		if (attrs.getLength() > 0) {
			String attrName = attrs.getQName(0);
			reportUnrecognizedXMLAttrName(attrName);
		}
		// String identity can only be trusted when the parser interns strings:
		if (! _insideExternalResourcesElement && elementNamesEqual(elementName, "ExternalResources")) {
			_insideExternalResourcesElement = true;
		} 

		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleNewRelationshipElement");
	}

	private void handleOutermostModelElement() throws SAXException {
		ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleOutermostModelElement()");
		String persistenceID = _attributesProvider.consumeAttr("obj");

		_currentModelReadingContext.notePersistenceIDOfModelBeingRead(_outermostModel, persistenceID);
		
		ModelVersion version = _attributesProvider.consumeVersion("ver");
		
		_outermostModel.consumeModelVersion(version);
		// (no check that no remaining unconsumed Attr's, as that will be done by processInternalObject())

		processInternalObject(_outermostModel);


		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleOutermostModelElement");
	}

	/**
	 * @param elementName the XML element name of the object element
	 * @return the recognized AbstractBase which corresponds to the XML element name given, which can be null if the element name is not recognized as one which can be read by us.
	 * @throws SAXException
	 */
	private AbstractBase handleNewObjectElement(String elementName) throws SAXException {
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleNewObjectElement(): elementName=" + elementName);
		}
		String persistenceID = _attributesProvider.consumeAttr("obj");

		AbstractBase obj = _currentModelReadingContext.getObjectForNewObjectElement(persistenceID, elementName);
		if (obj != null) {
			if (_insideExternalResourcesElement) {
				processExternalResourceObject(obj);
			} else // not reading external resources
			{
				if (obj instanceof AbstractModel) {
					AbstractModel model = (AbstractModel) obj;
					// The inner context is pushed before the model's attributes are consumed, so
					// they resolve against the inner model. It is popped in
					// handleEndObjectElement.
					pushModelContext(model);
					
					// inner models share a session with the containing model
					model.setSession(_outermostModel.getSession());
					// inner models belong to the same service as the containing model
					model.setService(_outermostModel.getService());
				}
				processInternalObject(obj);
			}
		} else {
			// handleNewObjectElement consumed "obj". Putting it back lets the fallback path (an
			// integrated adapter or handleUnrecognizedObjectElement) consume it again.
			if (persistenceID != null) {
				// put the attribute back so that it stays unconsumed
				_attributesProvider.replenishAttr("obj");
			}
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleNewObjectElement");
		return obj;
	}

	private void handleUnrecognizedObjectElement(String elementName) throws SAXException {
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleUnrecognizedObjectElement(): elementName=" + elementName);
		}
		String persistenceID = _attributesProvider.consumeAttr("obj");

		AbstractModelItem unrecognizedObject = _currentModelReadingContext.newUnrecognizedItem(persistenceID);
		acquireAndPushRelatedItemsHolder(unrecognizedObject, null);
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleUnrecognizedObjectElement");
	}

	private void processExternalResourceObject(AbstractBase obj) throws SAXException {
		RelatedObjectList[] rolsFromAttrs = consumeExternalResourceObjectAttrs(obj);
		// (no check that no remaining unconsumed Attr's, as that was done by consumeExternalResourceObjectAttrs())
		acquireAndPushRelatedItemsHolder(obj, rolsFromAttrs);
	}

	private void processInternalObject(AbstractBase obj ) throws SAXException {
		RelatedObjectList[] rolsFromAttrs = null;
		// consumeAttributes is called only when attributes remain, so an object element with no
		// attributes never sees that call.
		if (_attributesProvider.hasAttrsRemainingToBeConsumed()) {
			rolsFromAttrs = consumeAttrsCheckingForFullConsumption(obj);
		}
		// (no check that no remaining unconsumed Attr's, as that will be done by consumeAttrsCheckingForFullConsumption())

		acquireAndPushRelatedItemsHolder(obj, rolsFromAttrs);
	}
	
	private AbstractBase handleNewObjectUseElement(String useElementName) throws SAXException {
		// These are like object elements except:
		// they could be thought of as combining an object element with an immediate ending of it.
		// they have a 'ref' attribute instead of an 'obj' attribute.
		
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleNewObjectUseElement(): elementName=" + useElementName);
		}

		String persistenceID = _attributesProvider.consumeAttr("ref");
		
		if (persistenceID == null) {
			String msg = IQMetadataResourceBundle.getMessageString("XMLV2ModelHandler.MissingAttributeOnElement.fmt.txt", "ref", useElementName);
			throw new SAXException(msg);
		}

		
		// A use element only takes "ref". Any other attribute triggers a warning for the first
		// one.
		String attrName = _attributesProvider.getFirstUnconsumedAttrName();
		if (attrName != null) {
			reportUnrecognizedXMLAttrName(attrName);
		}
		
		int nameLength = useElementName.length();

		// Strips the three characters of "Use" to get the referenced type, for example "ColumnUse"
		// becomes "Column".
		String useOfType = useElementName.substring(0, nameLength - 3); //(trailing-use, where 'trailing-use' is the string 'Use')
		
		AbstractBase referencedObject = _currentModelReadingContext.getObjectForUsedObjectElement(
																				useOfType,
																				persistenceID, 
																				false);
		
		// Like "obj" above, the "ref" attribute is restored so that
		// handleUnrecognizedObjectUseElement can consume it again.
		if (referencedObject == null) {
			// Not resolved: put the attribute back so that it stays unconsumed.
			_attributesProvider.replenishAttr("ref");
		}
		
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleNewObjectUseElement");
		// Can be null.
		return referencedObject;
	}
	
	private void handleUnrecognizedObjectUseElement(String useElementName) throws SAXException {
		// These are like object elements except:
		// they could be thought of as combining an object element with an immediate ending of it.
		// they have a 'ref' attribute instead of an 'obj' attribute.
		
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleUnrecognizedObjectUseElement(): elementName=" + useElementName);
		}

		String persistenceID = _attributesProvider.consumeAttr("ref");
		
		if (persistenceID == null) {
			String msg = IQMetadataResourceBundle.getMessageString("XMLV2ModelHandler.MissingAttributeOnElement.fmt.txt", "ref", useElementName);
			throw new SAXException(msg);
		}

		int nameLength = useElementName.length();

		String useOfType = useElementName.substring(0, nameLength - 3); //(trailing-use, where 'trailing-use' is the string 'Use')
		
		// Only the effect on the reading context matters here. The returned object is discarded.
		_currentModelReadingContext.getObjectForUsedObjectElement(useOfType, persistenceID, true);
		
		
		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleUnrecognizedObjectUseElement");
	}
	
	private RelatedObjectList[] consumeAttrsCheckingForFullConsumption(AbstractBase obj) throws SAXException {	
		RelatedObjectList[] rolsFromAttrs = null;
		// Set only while the object consumes, so that getObjectDoingConsumption can tell callbacks
		// which object is active. It is cleared before unconsumed attributes are reported.
		_objectDoingConsumption = obj;
		obj.consumeAttributes(_attributesProvider);

		if (_attributesProvider.hasAttrsRemainingToBeConsumed()) {
			// (There are refN attributes)
			rolsFromAttrs = consumeRefNAttrs();
		}


		_objectDoingConsumption = null;
		// Only the first leftover attribute is reported, and only as a warning.
		String unconsumedAttrName = _attributesProvider.getFirstUnconsumedAttrName();
		// Then go ahead and report the first one.
		if (unconsumedAttrName != null) {
			reportUnrecognizedXMLAttrName(unconsumedAttrName);
		}

		return rolsFromAttrs;
	}
	
	private RelatedObjectList[] consumeExternalResourceObjectAttrs(AbstractBase obj) throws SAXException {	

		_objectDoingConsumption = obj;
		obj.consumeExternalReferenceAttributes(_attributesProvider);
		
		RelatedObjectList[] rolsFromAttrs = null;
		if (_attributesProvider.hasAttrsRemainingToBeConsumed())
		{
			// (There are refN attributes)
			rolsFromAttrs = consumeRefNAttrs();
		}

		_objectDoingConsumption = null;
		String unconsumedAttrName = _attributesProvider.getFirstUnconsumedAttrName();
		// Then go ahead and report the first one.
		if (unconsumedAttrName != null) {
			reportUnrecognizedXMLAttrName(unconsumedAttrName);
		}
		
		return rolsFromAttrs;
	}

	/**
	 * This method consumes and interprets all of the refN attributes.
	 * 
	 * @return The array of RelatedObjectLists derived from the refN
	 *         attributes.
	 */
	private RelatedObjectList[] consumeRefNAttrs() throws SAXException {
		RelatedObjectList[] rels = null;
		String[] values = _attributesProvider.consumeUnorderedPrefixNAttrs("ref");

		int nonNullValueCount = 0;
		// Counting stops at the first null, so only the leading run of non-null values becomes
		// relationships. rels is sized to that count.
		for (int i = 0; i < values.length && values[i] != null; i++) {
			nonNullValueCount++;
		}

		if (nonNullValueCount > 0) {
			rels = new RelatedObjectList[nonNullValueCount];

			for (int i = 0; i < nonNullValueCount; i++) {
				final String refnValue = values[i];

				if (refnValue != null) {
					final int endRelationshipNameIndex = refnValue.indexOf(XMLV2PeepholeOptimizer.POST_RELATIONSHIP_CHAR);
					if (endRelationshipNameIndex != -1) {
						// the value starts with a relationship name followed
						// by the separator character

						// get the relationship name without the separator
						String relationshipName = refnValue.substring(0, endRelationshipNameIndex);
						// relationship names can come from strings consumed
						// without interning but there are not supposed to be
						// a lot of them, so they are interned here:
						relationshipName = relationshipName.intern();
						// Relationship lists from refN attributes come from the same pool as
						// element-based lists and go back to it when the holder is re-pooled.
						RelatedObjectList rol = acquireRelatedObjectList(relationshipName);
						rels[i] = rol;

						// add all the objects in the relationship to the rol
						String runningType = ""; // type given before a ':' applies to the following references
						int split;
						String persistenceID;

						// The value after the separator is a list of references split by ',' or
						// ';'. A "type:id" token sets the type for itself and for every later
						// token without a prefix. For example "A:1,2;B:3" resolves (A,1), (A,2)
						// and (B,3).
						StringTokenizer st = new StringTokenizer(refnValue.substring(endRelationshipNameIndex + 1), ",;");
						while (st.hasMoreTokens()) {
							String oneObjRef = st.nextToken();
							split = oneObjRef.indexOf(':');
							if (split != -1) {
								runningType = oneObjRef.substring(0, split);
								persistenceID = oneObjRef.substring(split + 1);

							} else {
								persistenceID = oneObjRef;
							}

							AbstractBase refdObj = _currentModelReadingContext.getObjectForUsedObjectElement(runningType, persistenceID, true);

							rol.add(refdObj);
						}
					} else {
						// no relationship separator in the value: report it
						// as an unrecognized attribute value (throws).
						String attrName = "ref" + (i + 1);
						reportUnrecognizedXMLAttrValue(attrName, refnValue);
					}
				}
			} // next attribute
		}
		return rels;
	}

	private void handleEndObjectElement() throws SAXException {
		ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleEndObjectElement()");
		
		RelatedObjectListsHolder riHolder = (RelatedObjectListsHolder) _relatedObjectHoldersStack.pop();

		AbstractBase objectWhoseDefinitionHasEnded = riHolder.getObject();

		// Related objects are only consumed if there are any, or if the object
		// requires the call regardless.
		if (riHolder.hasRelatedObjectsToBeConsumed() || objectWhoseDefinitionHasEnded.mustCallConsumeRelatedObjects()) {
			consumeRelatedObjectsCheckingForFullConsumption(objectWhoseDefinitionHasEnded, riHolder);
		}
		
		// The holder and its lists are reused for later elements. Consumption must therefore not
		// keep references to the lists themselves.
		rePoolUnusedHolder(riHolder);

		if (! _insideExternalResourcesElement)
		{
			if (objectWhoseDefinitionHasEnded instanceof AbstractModel) {
				// Now that the definition of a model has ended, check that no forward references remain.
				_currentModelReadingContext.verifyNoForwardReferencesRemaining();
	
				if (objectWhoseDefinitionHasEnded != _outermostModel) {
					popModelContext();
				} 
			} 
		}

		ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleEndObjectElement");
	}

	private void consumeRelatedObjectsCheckingForFullConsumption(AbstractBase objectWhoseDefinitionHasEnded, RelatedObjectListsHolder rolsHolder) throws SAXException {
		_objectDoingConsumption = objectWhoseDefinitionHasEnded;
		if (_insideExternalResourcesElement) {
			objectWhoseDefinitionHasEnded.consumeExternalReferenceRelatedItems(rolsHolder);
		} else {
			objectWhoseDefinitionHasEnded.consumeRelatedObjects(rolsHolder);
		}
		_objectDoingConsumption = null;

		String unconsumedRelationshipName = rolsHolder.getFirstUnconsumedRelationshipName();
		if (unconsumedRelationshipName != null) {
			reportUnrecognizedXMLElementName(unconsumedRelationshipName);
		}
	}

	private void handleEndRelationshipElement(String elementName) throws SAXException {
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">>    handleEndRelationshipElement():  elementName=" + elementName);
		}

		RelatedObjectList rol = (RelatedObjectList) _relatedObjectListsStack.pop();

		// Pop the relationship which has ended, and place it into the holder which describes the parent object.
		RelatedObjectListsHolder rolsHolder = (RelatedObjectListsHolder) _relatedObjectHoldersStack.peek(); // the holder describing the parent

		// The ExternalResources list goes to the reading context instead of the parent's holder,
		// and ends external-resource mode for later object elements.
		if (_insideExternalResourcesElement && elementNamesEqual(elementName,"ExternalResources")) {
			// The external resources are reported to the reading context
			// instead of being given to the parent's holder.
			List objs = rol.getObjects();
			
			_currentModelReadingContext.reportUnresolvedExternalResources(objs);
			
			_insideExternalResourcesElement = false;
		}
		else if (elementNamesEqual(elementName,"ExternalAssociatedPrompts")) {
			List objs = rol.getObjects();
			_currentModelReadingContext.reportExternalAssociatedPromptsReferenced(objs);
		}
		else
		{
			rolsHolder.add(rol);
		}

        ExtraLoggingContexts.debugLogReadFlowDetails("<<    handleEndRelationshipElement");
	}

	// String identity is enough when the parser interns strings; otherwise
	// the names are also compared with equals().
		private boolean elementNamesEqual(String elementName1, String elementName2) {
			// Without interning, identical text can be held in distinct String objects, so
			// equals() is the fallback.
			return elementName1 == elementName2 // both are interned
			|| 
			(!_parserIsInterningStrings) && elementName1.equals(elementName2);
			}
	
	/**
	 * Receive notification of character data inside an element. The
	 * characters are only used when an integrated object handler is active,
	 * in which case they are passed on to it.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (_perfRFDLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogReadFlowDetails(">> characters(): chars=\"" + new String(ch, start, length) + "\"");
		}
		if (_integratedObjectHandler != null) {
			ExtraLoggingContexts.debugLogReadFlowDetails("      passing characters() info onto foreign handler.");
			_integratedObjectHandler.characters(ch, start, length);
		}
		ExtraLoggingContexts.debugLogReadFlowDetails("<< characters");
	}


	// Pool of recyclable RelatedObjectLists
	private UnsynchronizedStack _unusedRelatedObjectListsPool = new UnsynchronizedStack();

	private RelatedObjectList acquireRelatedObjectList(String relationshipName) {
		RelatedObjectList acquired = null;
		// Pooled lists are reused most recently freed first and renamed through reinitialize.
		if (_unusedRelatedObjectListsPool.size() > 0) {
			acquired = (RelatedObjectList) _unusedRelatedObjectListsPool.pop();

			acquired.reinitialize(relationshipName);
		} else {
			acquired = new RelatedObjectList(relationshipName);
		}
		return acquired;
	}

	// pool of recyclable RelatedObjectListsHolders
	private UnsynchronizedStack _unusedRelatedObjectsHoldersPool = new UnsynchronizedStack();

	private void acquireAndPushRelatedItemsHolder(AbstractBase objWhoseDefinitionIsBeingRead, RelatedObjectList[] rilsToStartWith) throws SAXException {
		RelatedObjectListsHolder acquired = null;
		// A pooled holder keeps the reading context and interning flag it was built with. Only the
		// object and the initial lists are reset.
		if (_unusedRelatedObjectsHoldersPool.size() > 0) {
			acquired = (RelatedObjectListsHolder) _unusedRelatedObjectsHoldersPool.pop();
			acquired.reinitialize(objWhoseDefinitionIsBeingRead, rilsToStartWith);
		} else {
			acquired = new RelatedObjectListsHolder(objWhoseDefinitionIsBeingRead, 
											  _currentModelReadingContext,
											  _parserIsInterningStrings,
											  rilsToStartWith);
		}

		_relatedObjectHoldersStack.push(acquired);
	}

	private void rePoolUnusedHolder(RelatedObjectListsHolder rolHolder) {
		// Only the first count entries of the storage are in use, so only they are returned to the
		// list pool.
		int count = rolHolder.getRelationshipsCount();
		if (count > 0) {
			RelatedObjectList[] rols = rolHolder.trustedGetROLsStorage();
			for (int i = 0; i < count; i++) {
				_unusedRelatedObjectListsPool.push(rols[i]);
			}
		}

		_unusedRelatedObjectsHoldersPool.push(rolHolder);
	}

	/**
	 * Receive notification of a parser warning. The warning is logged
	 * together with the current element location.
	 *
	 * @param e
	 *            The warning information encoded as an exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#warning
	 * @see org.xml.sax.SAXParseException
	 */
	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Warnings are only logged and parsing continues.
		if (_logger.isEnabled(Level.WARN)) {
			String msg = IQMetadataResourceBundle.getMessageString("XMLV2ModelHandler.WarningReceivedFromParser.fmt.txt", getElementLocation());
			_logger.warn(msg, e);
		}
	}

	/**
	 * Receive notification of a recoverable parser error. The error is logged
	 * and rethrown, so the parser stops processing.
	 *
	 * @param e
	 *            The error information encoded as an exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#error
	 * @see org.xml.sax.SAXParseException
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		if (_logger.isEnabled(Level.ERROR)) {
			String msg = IQMetadataResourceBundle.getMessageString("XMLV2ModelHandler.ErrorReceivedFromParser.fmt.txt", getElementLocation());
			_logger.error(msg, e);
		}
		// Rethrowing makes a recoverable parser error stop the read, like a fatal one.
		throw e;
	}

	/**
	 * Receive notification of a non-recoverable parser error. By not catching
	 * the exception sent out from this call, the parser should immediately stop
	 * processing.
	 *
	 * @param e
	 *            The error information encoded as an exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#fatalError
	 * @see org.xml.sax.SAXParseException
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		if (_logger.isEnabled(Level.ERROR)) {
			String msg = IQMetadataResourceBundle.getMessageString("XMLV2ModelHandler.FatalErrorReceivedFromParser.fmt.txt", getElementLocation());
			_logger.error(msg, e);
		}
		// DefaultHandler.fatalError throws e, so parsing stops after logging.
		super.fatalError(e);
	}

	public String getElementLocation() {
		int elementCount = _elementLocationStack.size();

		// Capacity assumes about 22 characters per element, so 3 open elements reserve 66.
		StringBuffer buf = new StringBuffer(elementCount * 22);

		for (int i = 0; i < elementCount; i++) {
			buf.append('<');
			buf.append(_elementLocationStack.get(i).toString());
			buf.append('>');
		}
		return buf.toString();
	}

	public AbstractBase getObjectDoingConsumption() {
		return _objectDoingConsumption;
	}

	private String attrsDebugString(Attributes attrs) {
		StringBuffer buf = new StringBuffer(1000);
		int count = attrs.getLength();


		for (int i = 0; i < count; i++) {
			String attrName = attrs.getQName(i);
			String attrValue = attrs.getValue(i);
			buf.append(attrName);
			buf.append('=');
			buf.append(attrValue);
			if (i != (count - 1)) {
				buf.append(',');
			}
		}
		return buf.toString();
	}
	

	
	private void reportUnrecognizedXMLElementName(String elementName) throws SAXException {
		unrecognizedXML("XMLV2ModelHandler.UnrecognizedElementName.fmt.txt", new Object[] {elementName}, false);
	}
	
	private void reportUnrecognizedXMLAttrName(String attrName) throws SAXException {
		unrecognizedXML("XMLV2ModelHandler.UnrecognizedAttrName.fmt.txt", new Object[] {attrName}, false);
	}

	private void reportUnrecognizedXMLAttrValue(String attrName, String attrValue) throws SAXException {
		unrecognizedXML("XMLV2ModelHandler.UnrecognizedAttrValue.fmt.txt", new Object[] {attrName, attrValue}, true);
	}
	
	/**
	 * Only the callers that pass true, for unrecognized attribute values, stop parsing.
	 * Unrecognized names are logged as warnings together with the element location.
	 */
	private void unrecognizedXML(String msgKey, Object [] args, boolean error) throws SAXException {
		final String msg = IQMetadataResourceBundle.getMessageString(msgKey, args);
		if (error) {
			throw new SAXException(msg);
		} else {
			if (_logger.isEnabled(Level.WARN)) {
				_logger.warn(msg);
				String msg2 = IQMetadataResourceBundle.getMessageString("XMLV2ModelHandler.XMLLocation.fmt.txt", getElementLocation());
				_logger.warn(msg2);
			}
		}
	}
	
}
