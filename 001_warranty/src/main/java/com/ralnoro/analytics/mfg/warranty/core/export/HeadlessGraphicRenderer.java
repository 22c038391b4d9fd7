/*
 * Turns the graph views of an analysis result into encoded image bytes without a display. The
 * public createGraphics(AnalysisResult, String) walks each view and recurses into composite views.
 * It builds Swing components through the graph factory and sizes them from configuration keys of
 * the form prefix + chart type + ".width"/".height", falling back to the constructor defaults.
 * Each component is encoded as BMP or PNG depending on the configured graphics type. Each image
 * becomes a NameGraphMapping keyed by the view's XML ID.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.CompositeView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.GraphView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SilkGraphicView;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphData;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.ImageComponent;
import com.ralnoro.graphics.silk.DecisionTree;
import com.ralnoro.graphics.silk.LayoutRegion;
import com.ralnoro.graphics.silk.interfaces.ComponentInterface;
import com.ralnoro.graphics.silk.interfaces.ConstChartInterface;
import com.ralnoro.graphics.silk.util.Save;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.xml.sax.SAXException;

/**
 * Renders an analysis model's views into images.
 */
public class HeadlessGraphicRenderer {

	/**
	 * The size getters start from these 400 values but always replace them with the configured or
	 * default size.
	 */
	public final static int FIXED_GRAPHICS_HIEGHT = 400;
	public final static int FIXED_GRAPHICS_WIDTH = 400;
	public final static String DEFAULT_GRAPH_WIDTH_SUFFIX = ".width";
	public final static String DEFAULT_GRAPH_HEIGHT_SUFFIX = ".height";
	
	/**
	 * Rejects a null graph factory. The prefix is later concatenated into configuration keys, so a
	 * null prefix produces keys that start with "null".
	 */
	public HeadlessGraphicRenderer( GraphFactory graphFactory,
						   			Locale locale,
						   			String prefix,
						   			int defaultGraphHeight,
						   			int defaultGraphWidth ) {
		super();
		
		if (graphFactory == null) {
			throw new IllegalArgumentException( "Graph factory should not be null" );
		}
		this.graphFactory = graphFactory;
		this.prefix = prefix;
		this.defaultGraphHeight = defaultGraphHeight;
		this.defaultGraphWidth = defaultGraphWidth;
		this.locale = locale;
	}

	/**
	 * Mappings come back in view order. A graph view yields one mapping per image component, so
	 * one view can add several entries with the same name.
	 */
	public final List<NameGraphMapping> createGraphics(AnalysisResult analysisResult, String analysisType) throws WarrantyException, SAXException, IOException {
		List<NameGraphMapping> result = new ArrayList<NameGraphMapping>();
		
		List<AnalysisView> analysisViews = analysisResult.getViews();
		Iterator<AnalysisView> analysisViewsIterator = analysisViews.iterator();
		while (analysisViewsIterator.hasNext()) {
			AnalysisView view = analysisViewsIterator.next();
		    createGraphics(view, result, analysisType);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void createGraphics(AnalysisView view, List<NameGraphMapping> result, String analysisType) throws WarrantyException, SAXException, IOException {
		NameGraphMapping mapping;
		if (view instanceof GraphView) {
			GraphView graphView = (GraphView)view;
			
			String viewXmlId = graphView.getXMLViewId().getInternalRep();
			GraphData gData = graphFactory.getGraphData(graphView, locale);
			ImageComponent imageComponent = createImageComponent(graphView, gData);
			List<JComponent> images = imageComponent.getImages();
			
			Iterator<JComponent> it = images.iterator();

			
			
			// Size is resolved once per view and applied to every image of that view.
			int componentWidth = getGraphicsWidth( graphView, this.prefix, this.defaultGraphWidth );
			int componentHeight = getGraphicsHeight( graphView, this.prefix, this.defaultGraphHeight );
			

			// Each non-null image gets a parent JPanel and the resolved size before the
			// just-in-time properties are applied to the whole list.
			if (view.hasViewPort()) {			

				//change via viewport call will not update, so do it manually.
				Iterator<JComponent> iter = images.iterator();
				while (iter.hasNext()) {
					JComponent graph = iter.next();
					
					if (graph != null) {
						new JPanel().add(graph);
						graph.setSize(componentWidth, componentHeight);
					}
				}
				
				GraphFactory.applyJustInTimeGraphProperties(graphView, images, true, true);
			}
			mapping = null;
			while (it.hasNext()) {
				JComponent graphComponent = it.next();

				byte[] savedImageBytes = createGraphics(graphComponent, componentWidth, componentHeight, analysisType);

	            // The title falls back to the view name when the title is empty. NameGraphMapping
	            // rejects an empty title, so a view with neither throws IllegalArgumentException.
	            String graphicTitle = QueueClientUtil.isEmpty( view.getTitle() )
	            		                ? view.getName()
	            			: view.getTitle();
	            mapping = new NameGraphMapping( viewXmlId, graphicTitle, savedImageBytes );
				result.add(mapping);
				
			}			
		} else if (view instanceof CompositeView) {
			CompositeView compositeView = (CompositeView)view;
			List<AnalysisView> compositeViews = compositeView.getViews();
			 Iterator<AnalysisView> compositeViewsIterator = compositeViews.iterator();			 
			 while (compositeViewsIterator.hasNext()) {
				 AnalysisView compositeViewItem = compositeViewsIterator.next();
				 createGraphics(compositeViewItem, result, analysisType);
			 }
		} else {		    
			return;
		}	
	}

	/**
	 * Reliability charts (matched by analysis type) and decision trees get addNotify directly.
	 * Otherwise a ConstChartInterface component is swapped for its chart object before addNotify,
	 * and anything else is only sized. Example: a LayoutRegion holding a DecisionTree takes the
	 * first branch.
	 */
	public byte[] createGraphics(JComponent graphComponent, int componentWidth, int componentHeight, String analysisType) {

	    if (this.isRelaibilityAnalysisChart(analysisType) || hasDecisionTree( graphComponent )) {
	    	graphComponent.addNotify();
	    }
	    else {
	    	if (hasLinkChart(graphComponent)) {
	    		graphComponent = (JComponent)((ConstChartInterface) graphComponent).getChartObject(null);
	    		graphComponent.addNotify();
	    	}
        }
	    
	    // Size is set before validate so that layout uses the target dimensions. Back-buffer
	    // drawing is switched off for silk components before saving.
	    graphComponent.setSize(componentWidth, componentHeight);
	    
	    graphComponent.validate();
	    if (graphComponent instanceof com.ralnoro.graphics.silk.interfaces.ComponentInterface) {
	        ( (ComponentInterface) graphComponent).setBackBufferDrawEnabled(false);
	    }
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    
	    // 3 is the PNG encoding, used when the configured type is not recognized
	    com.ralnoro.graphics.silk.util.Save.saveAsImage( graphComponent,
	    											 out,
	    											 this.getType( HeadlessGraphicRenderer.getGraphicsType(),
	    													 	   3 ) );
	    byte[] savedImageBytes = out.toByteArray();
        return savedImageBytes;
	}
	
	/**
	 * Return true if the analysis type is Reliability.
	 */	
	private boolean isRelaibilityAnalysisChart(String analysisType) {	
		// Compares case-insensitively with the configured reliability type value. A null
		// analysisType returns false.
		if (analysisType != null && analysisType.equalsIgnoreCase(Configuration.getMiscValue("landingPage.analysis.reliability.Type.value"))) {
			return true;
			
		}
		return false;
		
	}
	
	
	/**
	 * Translates the supplied GraphViewGraphic type name into an image encoding
	 * type code suitable for use by Image writing methods.
	 */
	private int getType( String value, int defaultValue ) {
		// "BMP" gives 0, "PNG" gives 3, and any other name gives defaultValue. A null value throws
		// inside the try, the exception is swallowed, and the result is also defaultValue.
		int result = 3;		
		result = defaultValue;
		try {
			if (value.equalsIgnoreCase( "BMP" )) {
				result = 0;
				}
			else if (value.equalsIgnoreCase( "PNG" )) {
				result = 3;
				}
			}
		catch (Exception e) {
			}
		return result;
	}	
	
	/**
	 * True when the component implements ConstChartInterface. createGraphics then renders the
	 * chart object it returns instead.
	 */
	public  boolean hasLinkChart(JComponent graphComponent){
		boolean hasLinkChart=false;		
		if(graphComponent instanceof ConstChartInterface){
			hasLinkChart=true;			
		}
		return hasLinkChart;
	}
	
	/**
	 * Checks only the component itself or the direct children of a LayoutRegion, so a DecisionTree
	 * nested deeper is not found.
	 */
	private boolean hasDecisionTree( JComponent graphComponent ) {
		boolean result = false;		
		if (graphComponent instanceof LayoutRegion) {
			int count = ( (LayoutRegion) graphComponent).getComponentCount();
			for (int index = 0; index < count; index++) {
				Component comp = ( (LayoutRegion) graphComponent).getComponent(
						index);
				if (comp instanceof DecisionTree) {
					result = true;
					break;
				}
			}
		}
		else if (graphComponent instanceof DecisionTree) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Feeds getType, where an unrecognized value falls back to PNG.
	 */
	public static String getGraphicsType() {
		String type = Configuration.CONFIG_PARAM_SILK_GRAPHICS_TYPE.getValue();
		return type;
	}
		
	/**
	 * A HeadlessException becomes a WarrantyException with text looked up under
	 * "NoHotFix.Applied.txt". Any other exception is formatted through the
	 * "Error.creating.graphics.fmt" pattern, with its localized message as argument {0}.
	 */
	public final ImageComponent createImageComponent(GraphView view,
			 									GraphData gData) throws WarrantyException {
		ImageComponent result = null;
		try {
			result = GraphFactory.createImageComponent( view,
										  					   locale, gData);
		} catch (HeadlessException he) {

			throw new WarrantyException(RB.getStringResource("NoHotFix.Applied.txt", locale), he);
		} catch (Exception exp) {
			String[] args = { exp.getLocalizedMessage() };
			String pattern = RB.getStringResource("Error.creating.graphics.fmt" , locale );
			String message = MessageFormat.format(pattern,(Object[]) args);
			throw new WarrantyException(message, exp);
		}
		return result;		
	}
    
    
    /**
     * Return the width of the report graphics.
     */
    
    public static int getGraphicsWidth( GraphView graphView, String prefix, int defaultGraphWidth ) {
      String suffix = HeadlessGraphicRenderer.getWidthSuffix();		
      String graphWidth = HeadlessGraphicRenderer.getParseResult( graphView, prefix, suffix );    
      int width = HeadlessGraphicRenderer.getFixedGraphicsWidth();
      
      if (graphWidth == null) {  			
  			width = defaultGraphWidth;
      }   else {
          width =  MiscUtil.getInt( graphWidth, defaultGraphWidth );
      }    
      return width;
  }
  
    
    /**
     * Return the height of the report graphics.
     */
    
    public static int getGraphicsHeight( GraphView graphView, String prefix, int defaultGraphHeight  ) {
      String suffix = HeadlessGraphicRenderer.getHeightSuffix();		
      String graphHeight = HeadlessGraphicRenderer.getParseResult( graphView, prefix, suffix );	 
      int height = HeadlessGraphicRenderer.getFixedGraphicsHeight();
    	
      if (graphHeight == null) {   			
  			height = defaultGraphHeight;
      }   else {
      	  height = MiscUtil.getInt( graphHeight, defaultGraphHeight );
      }    
      return height;
  }
    
    public static final int getFixedGraphicsHeight() {
    	return HeadlessGraphicRenderer.FIXED_GRAPHICS_HIEGHT;
    }
    
    public static final int getFixedGraphicsWidth() {
    	return HeadlessGraphicRenderer.FIXED_GRAPHICS_WIDTH;
    }
	  
    
    
    /**
     * Returns null unless the view is a SilkGraphicView with a non-null chart type. In that case
     * it returns whatever Configuration.getMiscValue gives for prefix + chartType + suffix.
     */
    public static final String getParseResult( GraphView theView, String prefix, String suffix ) { 	
    	String propertyValue = null;  		

  		if (theView instanceof SilkGraphicView) {
  			String chartType = ((SilkGraphicView)theView).getChartType();
  			if (chartType != null) {
  				String key = prefix + chartType + suffix;  			
  				propertyValue = Configuration.getMiscValue( key );
  		 	}
  		}
  		return propertyValue;	    	
    }
    
    public static String getHeightSuffix() {
    	return HeadlessGraphicRenderer.DEFAULT_GRAPH_HEIGHT_SUFFIX;
    }	


  	public static String getWidthSuffix() {
  		return HeadlessGraphicRenderer.DEFAULT_GRAPH_WIDTH_SUFFIX;
  	}
  	
	private String prefix;
	private int defaultGraphHeight;
	private int defaultGraphWidth;
	private Locale locale;
	private GraphFactory graphFactory;
}
