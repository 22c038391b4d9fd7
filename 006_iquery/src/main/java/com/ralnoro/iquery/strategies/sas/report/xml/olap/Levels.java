package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Levels&gt; node in an XML document.
 */
public class Levels
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Levels";
    
    /**
     * List of levels.
     */
    private List<Level> _levelList = null;

    /**
     * The logger.
     */
    private static final Logger _logger =
        LogManager.getLogger(Levels.class);

    /**
     * Get the levels.
     *
     * @return The levels.
     */
    public List<Level> getLevels()
    {
        return _levelList;
    }
    
    /**
     * Set the levels.
     *
     * @param levels The levels.
     */
    public void setLevels(List<Level> levels)
    {
        _levelList = levels;
    }

    /**
     * Read level data from xml dom node
     *
     * @param domNode The xml dom node.
     * @exception ExecutionException if an execution exception occurs.
     */
    public void read(Node domNode)
        throws ExecutionException
    {
        // Parse the children
        List<Level> levels =
            AbstractDataElement.readSubElements((Element)domNode, "Level", Level.class);
        
        setLevels(levels);
    }

    /**
     * Write the levels data to an XML Document Element.
     * 
     * @param element the Element which will represent the levels.
     */
    public void write(Element element)
        throws ExecutionException
    {
        try
        {
            HierarchyInterface hierarchy = (HierarchyInterface)_callingElement;
            LevelInterface[] levels = hierarchy.getLevels();
            for (int levelsArrayElement = 0; levelsArrayElement < levels.length; levelsArrayElement++)
            {
                writeSubElement
                (
                    element,
                    Level.NODE_NAME,
                    Level.class,
                    levels[levelsArrayElement],
                    _olapDataSetInterface,
                    _usedDimensionsSet,
                    _usedLevelsSet,
                    _usedMembersSet,
                    _measureDocElements,
                    _membersMap,
                    _levelsMap
                );
            }
        }
        catch (OLAPException o)
        {
            if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
            {
                _logger.error
                    (IQDataServicesResourceBundle.getStringResource("Levels.write.OLAPException.txt"), o);
            }
            throw new ExecutionException
                (IQDataServicesResourceBundle.getMessageFormatter("Levels.write.OLAPException.txt"), o);
        }
    }
}
