/*
 * Stacks a label, a frame rate slider from 1 to 30 and an empty-frames checkbox vertically; the
 * panel listens to its own slider and rewrites the label from the slider value, while the dialog
 * reads the package-visible slider and checkbox directly.
 */
package com.wellelix.controller;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel provides frame rate controls for the file dialog
 * in {@code SaveVideoDialog}.
 */
final class FrameRatePanel extends JPanel implements ChangeListener {
    private JLabel fpsLabel = null;
    JSlider fpsSlider = null;
    JCheckBox emptyFramesCheckBox = null;
    
    /**
     * Default constructor.
     */
    public FrameRatePanel() {        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        fpsLabel = new JLabel();
        fpsLabel.setAlignmentX(0.5f);
        
        fpsSlider = new JSlider(1, 30, 1);
        fpsSlider.setAlignmentX(0.5f);
        fpsSlider.setPaintTicks(true);
        fpsSlider.setPaintLabels(true);
        // With the range 1 to 30, a spacing of 29 places major ticks and labels only at the two
        // ends.
        fpsSlider.setMajorTickSpacing(29);
        fpsSlider.addChangeListener(this);
        
        emptyFramesCheckBox = new JCheckBox("Use Empty Frames", true);
        emptyFramesCheckBox.setAlignmentX(0.5f);
        
        add(fpsLabel);
        add(fpsSlider);
        add(emptyFramesCheckBox);
        // Sets the initial label text; the event argument is never read, so null is accepted.
        stateChanged(null);
    }
    
    /**
     * Invoked when the frame rate slider is adjusted.
     * This updates the label text.
     */
    @Override
    public final void stateChanged(ChangeEvent e) {        
        int value = fpsSlider.getValue();
        
        // For example, 1 gives "1 frame per second" and 12 gives "12 frames per second".
        fpsLabel.setText(String.format("%d frame%s per second", value, value == 1 ? "" : "s"));
    }
}
