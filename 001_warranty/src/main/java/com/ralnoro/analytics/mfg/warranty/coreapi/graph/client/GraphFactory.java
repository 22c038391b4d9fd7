package com.ralnoro.analytics.mfg.warranty.coreapi.graph.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DataView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.GraphView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.SilkGraphicView;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Reads the data of data views (GraphData) and draws graph views as bar charts: one chart per Y
 * axis variable (all numeric variables when the view names none), a bar per row labelled with
 * the first text variable. Map coordinates of map charts are cached by ID for all factories.
 */
public class GraphFactory {
	private static final Map<ID, String> _mapCoordinates = new HashMap<ID, String>();

	private final AnalysisManagerProxy _analysisManager;

	private GraphFactory(AnalysisManagerProxy analysisManager) {
		_analysisManager = analysisManager;
	}

	public static GraphFactory newInstance(AnalysisManagerProxy analysisManager) {
		return new GraphFactory(analysisManager);
	}

	/**
	 * The data of the view, or null when the view has no data resource. The map coordinates of a
	 * map chart are fetched into the cache when missing.
	 */
	public GraphData getGraphData(DataView view, Locale locale) throws WarrantyException {
		if (view instanceof SilkGraphicView) {
			ID mapId = ((SilkGraphicView) view).getMapDataCacheId();
			if (mapId != null && getMapCoordinates(mapId) == null && _analysisManager != null) {
				String xml = _analysisManager.getMapCoordinatesDataXml(mapId);
				if (xml != null) {
					loadMapCoordinates(mapId, xml);
				}
			}
		}
		Object data = view.getData();
		if (!(data instanceof String)) {
			return null;
		}
		try {
			GraphData gd = new GraphData((String) data);
			if (view.getWhereClause() != null && view.getWhereClause().trim().length() > 0) {
				gd.applyWhereClause(view.getWhereClause(), true);
			}
			return gd;
		}
		catch (IllegalArgumentException e) {
			throw new WarrantyException("Cannot read the data of view " + view.getName(), e);
		}
	}

	/** Draws the graph view: one chart per Y axis variable. */
	public static ImageComponent createImageComponent(GraphView view, Locale locale, GraphData data) {
		List<JComponent> images = new ArrayList<JComponent>();
		if (data != null) {
			List<String> yVars = new ArrayList<String>();
			if (view instanceof SilkGraphicView && ((SilkGraphicView) view).getYAxisVariables() != null) {
				for (Object v : ((SilkGraphicView) view).getYAxisVariables()) {
					yVars.add(String.valueOf(v));
				}
			}
			int labelVar = -1;
			for (int i = 0; i < data.getNumberVariables(); i++) {
				boolean numeric = data.getNumberRows() > 0 && data.getValue(0, i) instanceof Double;
				if (!numeric && labelVar < 0) {
					labelVar = i;
				}
				if (numeric && (view instanceof SilkGraphicView ? ((SilkGraphicView) view).getYAxisVariables() == null : true)) {
					yVars.add(String.valueOf(data.getVariableId(i)));
				}
			}
			for (String var : yVars) {
				int idx = data.getVariableIndex(var);
				if (idx >= 0) {
					images.add(new BarChart(data, labelVar, idx, view instanceof SilkGraphicView
						&& ((SilkGraphicView) view).isShowLabelsOnBars()));
				}
			}
		}
		return new ImageComponent(images);
	}

	/**
	 * Applies the settings that depend on the drawn size: the view port (rows shown) and the
	 * reversed bar order.
	 */
	public static void applyJustInTimeGraphProperties(GraphView view, List<JComponent> images, boolean applyViewPort,
		boolean applyReverseBars) {
		for (JComponent c : images) {
			if (!(c instanceof BarChart)) {
				continue;
			}
			BarChart chart = (BarChart) c;
			if (applyViewPort && view.hasViewPort() && view instanceof SilkGraphicView) {
				chart.setWindow(((SilkGraphicView) view).getViewPortMin(), ((SilkGraphicView) view).getViewPortMax());
			}
			if (applyReverseBars && view instanceof SilkGraphicView) {
				chart.setReversed(((SilkGraphicView) view).isReverseBars());
			}
			chart.repaint();
		}
	}

	public static void loadMapCoordinates(ID mapDataCacheId, String mapDataXml) {
		synchronized (_mapCoordinates) {
			_mapCoordinates.put(mapDataCacheId, mapDataXml);
		}
	}

	public static void clearMapCoordinates() {
		synchronized (_mapCoordinates) {
			_mapCoordinates.clear();
		}
	}

	/** The cached map coordinates XML, or null. */
	public static String getMapCoordinates(ID mapDataCacheId) {
		synchronized (_mapCoordinates) {
			return _mapCoordinates.get(mapDataCacheId);
		}
	}

	/** Releases what this factory holds (it keeps nothing per user beyond its service). */
	public void dispose() {
	}

	/** A bar chart of one numeric variable of the data, a bar per row. */
	private static class BarChart extends JComponent {
		private static final long serialVersionUID = 16448L;

		private final GraphData _data;
		private final int _labelVar;
		private final int _valueVar;
		private final boolean _showLabels;
		private int _first;
		private int _last;
		private boolean _reversed;

		BarChart(GraphData data, int labelVar, int valueVar, boolean showLabels) {
			_data = data;
			_labelVar = labelVar;
			_valueVar = valueVar;
			_showLabels = showLabels;
			_first = 0;
			_last = data.getNumberRows() - 1;
			setName(String.valueOf(data.getVariableDescription(valueVar)));
		}

		void setWindow(int first, int last) {
			_first = Math.max(0, first);
			_last = Math.min(_data.getNumberRows() - 1, last <= 0 ? _data.getNumberRows() - 1 : last);
		}

		void setReversed(boolean b) {
			_reversed = b;
		}

		protected void paintComponent(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.BLACK);
			g.drawString(getName(), 4, 14);
			int n = _last - _first + 1;
			if (n <= 0) {
				return;
			}
			double max = 0;
			for (int r = _first; r <= _last; r++) {
				Object v = _data.getValue(r, _valueVar);
				if (v instanceof Double) {
					max = Math.max(max, Math.abs(((Double) v).doubleValue()));
				}
			}
			int top = 20;
			int bottom = h - 16;
			int barWidth = Math.max(1, (w - 8) / n);
			for (int i = 0; i < n; i++) {
				int r = _reversed ? _last - i : _first + i;
				Object v = _data.getValue(r, _valueVar);
				double d = v instanceof Double ? ((Double) v).doubleValue() : 0;
				int barHeight = max == 0 ? 0 : (int) ((bottom - top) * Math.abs(d) / max);
				int x = 4 + i * barWidth;
				g.setColor(new Color(70, 110, 170));
				g.fillRect(x + 1, bottom - barHeight, Math.max(1, barWidth - 2), barHeight);
				g.setColor(Color.BLACK);
				if (_labelVar >= 0) {
					g.drawString(String.valueOf(_data.getValue(r, _labelVar)), x + 1, h - 2);
				}
				if (_showLabels) {
					g.drawString(String.valueOf(v), x + 1, bottom - barHeight - 2);
				}
			}
		}
	}
}
