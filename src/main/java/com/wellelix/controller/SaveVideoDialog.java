package com.wellelix.controller;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This class implements a customised modal file dialog
 * that can be used for saving captured video sequences
 * to an AVI file.
 */
final class SaveVideoDialog {
    private JFileChooser chooser = null;
    private FrameRatePanel accessory = null;
    
    /**
     * Default constructor.
     */
    public SaveVideoDialog() {
        chooser = new JFileChooser();
        accessory = new FrameRatePanel();
        
        chooser.setDialogTitle("Capture Video");
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "capture.avi"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("Video Files", "avi"));
        chooser.setAccessory(accessory);
    }
    
    /**
     * Displays this file dialog, and returns a {@code CaptureSettings}
     * object describing the results of the dialog if the user confirms
     * their selected options.
     * 
     * @param owner The owner of the dialog. This is made the parent
     * of the dialog.
     */
    public final CaptureSettings chooseFile(Component owner) {        
        // The loop shows the dialog again whenever the user declines to overwrite, and it ends
        // with null on cancel.
        while (chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            
            if (file == null)
                return null;
            
            // The check is not case-sensitive, so "clip.AVI" keeps its name, while "clip" becomes
            // "clip.avi". The chooser is updated so a reshown dialog shows the new name.
            if (!file.getPath().toLowerCase().endsWith(".avi")) {
                file = new File(file.getPath() + ".avi");
                chooser.setSelectedFile(file);
            }
            
            if (file.exists()) {
                String msg = String.format("\"%s\" already exists. Overwrite?", file.getName());
                String title = "Confirm Overwrite";
                String[] options = new String[]{"Yes", "No"};
                
                // Answer index 0 is "Yes". "No" is the default, so pressing Enter or closing the
                // box does not overwrite the file.
                if (JOptionPane.showOptionDialog(owner, msg, title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == 0) {
                    
                    CaptureSettings settings = new CaptureSettings();
                    
                    settings.path = file.getPath();
                    // The slider value is already between 1 and 30, which is inside the range
                    // AviWriter.open accepts.
                    settings.frameRate = accessory.fpsSlider.getValue();
                    settings.emptyFrames = accessory.emptyFramesCheckBox.isSelected();
                    
                    return settings;
                }
                
                continue;
            }
            
            CaptureSettings settings = new CaptureSettings();
            
            settings.path = file.getPath();
            settings.frameRate = accessory.fpsSlider.getValue();
            settings.emptyFrames = accessory.emptyFramesCheckBox.isSelected();
            
            return settings;
        }
        
        return null;
    }
}
