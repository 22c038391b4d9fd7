/*
 * Extends ProjectNode with an analysis id and the Analysis object, and reports its type as
 * ANALYSIS_NODE. It overrides clone to make a deep copy by serializing the node to bytes and
 * reading it back.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A project node holding an analysis of its parent data node's data.
 */
public class AnalysisNode extends ProjectNode {
	private static final long serialVersionUID = 16448L;

	/**
	 * Set through its own setter, independently of _analysis; nothing in this class keeps the two
	 * in step.
	 */
	private ID _analysisId;
	private Analysis _analysis;

	public AnalysisNode(ID nodeId, ID projectId, ID parentId, String name) {
		super(nodeId, projectId, parentId, name);
	}

	public ProjectNodeType getNodeType() {
		return ProjectNodeType.ANALYSIS_NODE;
	}

	public ID getAnalysisId() {
		return _analysisId;
	}

	public void setAnalysisId(ID analysisId) {
		_analysisId = analysisId;
	}

	public Analysis getAnalysis() {
		return _analysis;
	}

	public void setAnalysis(Analysis analysis) {
		_analysis = analysis;
	}

	/**
	 * A deep copy (the analysis is copied too), made by serialization.
	 */
	public Object clone() {
		// The round trip copies the whole object graph reachable from this node, so the copy gets
		// its own Analysis and IDs. Every such object must be Serializable, or writeObject throws
		// an IOException.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			// Closing flushes the stream, so the byte array holds the complete object before it is
			// read back.
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException e) {
			// Both failures become an unchecked IllegalStateException that names the node id, so
			// callers of clone need no catch block.
			throw new IllegalStateException("Failed to copy analysis node " + getNodeId(), e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Failed to copy analysis node " + getNodeId(), e);
		}
	}
}
