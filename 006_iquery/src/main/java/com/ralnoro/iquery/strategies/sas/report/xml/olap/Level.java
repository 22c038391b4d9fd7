package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Level&gt; node in an XML document.
 */
public class Level
    extends AbstractDataElement
{
    
    /**
     * The node name.
     */
    public static final String NODE_NAME = "Level";

    /**
     * The measures level name.
     */
    public static final String MEASURES_LEVEL_NODE_NAME = "MeasuresLevel";

    /**
     * The level depth.  Default is 0;
     */
    private int _depth = 0;

    /**
     * The label.
     */
    private String _label = null;
    
    /**
     * The name.
     */
    private String _name = null;

    /**
     * The level unique name.
     */
    private String _uniqueName;
    
    /**
     * The logger.
     */
    private static final Logger _logger =
        LogManager.getLogger(Level.class);

    /**
     * Get the level depth.
     *
     * @return The level depth.
     */
    public int getDepth()
    {
        return _depth;
    }
    
    /**
     * Get the label.
     *
     * @return The label.
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * Get the name.
     *
     * @return The name.
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Set the depth.
     *
     * @param depth The level depth.
     */
    public void setDepth(int depth)
    {
        _depth = depth;
    }

    /**
     * Set the label.
     *
     * @param label The label.
     */
    public void setLabel(String label)
    {
        _label = label;
    }

    /**
     * Set the name.
     *
     * @param name The name.
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Read level data from xml dom node
     *
     * @param domNode The xml dom node.
     */
    public void read(Node domNode)
    {
        Map<String, String> attributeMap = AbstractDataElement.readNodeAttributes(domNode);
        setDepth(Integer.valueOf(attributeMap.get("depth")).intValue());
        setLabel(attributeMap.get("label"));
        setName(attributeMap.get("name"));
    }

    /**
     * String representation.
     *
     * @return The level.
     */
    public String toString()
    {
        StringBuffer output = new StringBuffer("Level : ");
        output.append("depth=\"");
        output.append(getDepth());
        output.append("\" label=\"");
        output.append(getLabel());
        output.append("\" name=\"");
        output.append(getName());
        output.append("\"\n");
        return output.toString();
    }

    /**
     * Write the level data to an XML Document Element.
     * 
     * @param element the Element which will represent the level.
     */
    public void write(Element element)
        throws ExecutionException
    {
        try
        {
            LevelInterface level = (LevelInterface)_callingElement;
            String levelUniqueName = level.getUniqueName();
            
            // If usedLevelsSet is initialized and the levelUniqueName
            // is not in usedLevelsSet, dont write this level
            if ((_usedLevelsSet != null) && !_usedLevelsSet.contains(levelUniqueName))
            {
                _doWrite = false;
                return;
            }
            
            String levelName = level.getName();
            String levelLabel = level.getLabel();
            String levelDepth = Integer.toString(level.getDepth());
            String levelSASFormat = null;
            String levelType = null;

            if (_logger.isDebugEnabled())
            {
                _logger.debug("\tLevel Unique Name: " + levelUniqueName);
                _logger.debug("\tLevel Name ......: " + levelName);
                _logger.debug("\tLevel Label .....: " + levelLabel);
                _logger.debug("\tLevel Depth .....: " + levelDepth);
                _logger.debug("\tLevel SASFormat .: " + levelSASFormat);
                _logger.debug("\tLevel Type ......: " + levelType);
            }

            // Set the attributes on the level node
            element.setAttribute("name", levelName);
            element.setAttribute("label", levelLabel);
            element.setAttribute("depth", levelDepth);
        }
        catch (OLAPException o)
        {
            if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
            {
                _logger.error
                    (IQDataServicesResourceBundle.getStringResource("Level.write.OLAPException.txt"), o);
            }
            throw new ExecutionException
                (IQDataServicesResourceBundle.getMessageFormatter("Level.write.OLAPException.txt"), o);
        }
    }

    public void setUniqueName(String uniqueName)
    {
        _uniqueName = uniqueName;
    }

    public String getUniqueName()
    {
        return _uniqueName;
    }

}
