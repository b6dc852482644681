/*
 * Combo box of quantity statistics whose renderer flags options that clash with the current
 * quantity or spatial statistic. Callers pass the current pair through updateSelectedObjs, which
 * repaints so each option is re-rendered against them. A null entry shows the null name or a
 * localized [None].
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.guiComboBox;

public class StatisticsComboBox extends guiComboBox<QuantityStat>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Both fields are read by the renderer; a null selectedQuant counts as compatible with every
     * statistic.
     */
    private Quantity selectedQuant;
    private QuantityStat selectedSpatial;
    private String d_nullName = null; 

    public StatisticsComboBox(Collection<QuantityStat> options)
    {
        this(null, options);
    }

    public StatisticsComboBox(String nullName, Collection<QuantityStat> options)
    {
        super(options);
        d_nullName = nullName;
        setRenderer(new StatisticsCellRenderer());
    }
    
    public void updateSelectedObjs(Quantity q, QuantityStat spatial)
    {
        selectedQuant = q;
        selectedSpatial = spatial;
        repaint();
    }
    
    public void setNullName(String name)
    {
        d_nullName = name;
    }

    
    private class StatisticsCellRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;
        private static final ImageIcon s_warningIcon = PyroGuiUtil.loadEltaBexIcon("bad.png");


        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // The base call sets colors and default text for the cell; decorateCells then
            // overrides the text and icon on this same reused component.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            decorateCells(value);
            return this;
        }


        private void decorateCells(Object value)
        {
            if (value == null)
            {
                if (d_nullName == null) 
                {
                    setText(Intl.intl("[None]")); 
                } else {
                    setText(d_nullName);
                }
            }
            else if (value instanceof QuantityStat)
            {
                QuantityStat quantityStat = (QuantityStat)value;
                setText(quantityStat.displayName);
                boolean isQuantCompatible = (selectedQuant==null) || selectedQuant.isCompatible(quantityStat);
                // Spatial statistics skip the check against selectedSpatial; others must pass
                // QuantityStat.isCompatible with it. Failing either test adds the warning icon.
                // For example, with no quantity selected, a non-spatial option that fails the
                // spatial check still gets the icon.
                boolean isStatsCompatible = quantityStat.isSpatial()?true:QuantityStat.isCompatible(selectedSpatial, quantityStat); 

                // add warning icon if the statistic is incompatible
                if (isQuantCompatible && isStatsCompatible)
                    setIcon(null);
                else 
                    setIcon(s_warningIcon);
                
            }
            else
            {
                // Only null and QuantityStat values are expected; with assertions disabled, other
                // values fall back to their toString text.
                assert(false);
                setText(value.toString());
            }
        }
    }
}
