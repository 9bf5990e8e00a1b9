/*
 * Turns a dialog into a half-transparent black backdrop over the whole usable screen, with its
 * real content centred on it, and collapses it back into an ordinary decorated dialog when the
 * backdrop is clicked. In fade-out mode the window's real content pane is a centring grid, and a
 * separate virtual content pane sits in its middle cell. The getContentPane and setContentPane
 * overrides hand callers that virtual pane, so their components land in the centre. setVisible
 * spreads the window over the screen and marks the effect active; a click on the backdrop calls
 * disableFadeoutEffekt, whose property change event runs fadeoutActiveChange to rebuild the window
 * around the virtual pane.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.components.KFZDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FadeoutAttentionDialog extends KFZDialog{

    public FadeoutAttentionDialog() {this (false);}
    FadeoutAttentionDialog(boolean fadeout){ setupFadeout(fadeout);}
    FadeoutAttentionDialog(Dialog owner, boolean fadeout) {
            super(owner);
            setupFadeout(fadeout);
    }

    FadeoutAttentionDialog(Frame owner, boolean fadeout) {
            super(owner);
            setupFadeout(fadeout);
    }


    /**
     * When false, collapsing clears always-on-top; when true the always-on-top setting is left as
     * it was.
     */
    private boolean keepAlwaysOnTop = true;
    /**
     * True from the first fade-out show until the backdrop is dismissed; pack and setSize behave
     * differently while it is set.
     */
    private boolean fadeoutActive = false;
    private boolean fadeoutMode = false;
    private Container virtualContentPane = null;
    private Dimension virtualContentPaneSize = null;

    private void setupFadeout(boolean fadeout){

            if ( ! fadeout) return;

            // Without per-pixel translucency the backdrop cannot be drawn, so the dialog stays
            // plain and fadeoutMode stays false.
            if (! getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)){
                System.err.println("FadeoutAttentionFrame: Es wird kein PERPIXEL_TRANSLUCENT unterstützt");
                return;
            }

            // Must be set before setContentPane below, so the override puts the new container into
            // the grid instead of replacing the real pane.
            fadeoutMode = fadeout;

            // A background colour with alpha below 255, as set in setVisible, is only allowed on
            // an undecorated window.
            setUndecorated(true);

                // the real content pane centers the virtual content pane over the translucent background
                Container fadeoutContainer = super.getContentPane(); // Masken Container
                // Columns and rows 0 and 2 share all extra space equally, so cell (1,1), which
                // holds the virtual pane, stays at its preferred size in the middle.
                fadeoutContainer.setLayout(new GridBagLayout());
                    ((GridBagLayout)fadeoutContainer.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
                    ((GridBagLayout)fadeoutContainer.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
                    ((GridBagLayout)fadeoutContainer.getLayout()).columnWeights = new double[] {1.0, 0.0, 1.0, 0.0001};
                    ((GridBagLayout)fadeoutContainer.getLayout()).rowWeights = new double[] {1.0, 0.0, 1.0, 0.0001};

            Container c = new Container();
            c.setLayout(new BorderLayout());
            setContentPane(c);

            addMouseListener(new MouseAdapter(){

                @Override
                public void mouseClicked(MouseEvent e) {
                    if ( ! fadeoutActive) return;
                    // Only clicks on the backdrop itself dismiss the effect; clicks on the centred
                    // content hit a child component and are ignored.
                    if (FadeoutAttentionDialog.super.getContentPane().getComponentAt(e.getPoint()) != FadeoutAttentionDialog.super.getContentPane() ) return;                    
                    disableFadeoutEffekt();
                }
            });

            addPropertyChangeListener("FadeoutAttentionDialog.fadeoutActive", new PropertyChangeListener(){

                public void propertyChange(PropertyChangeEvent evt) {
                    fadeoutActiveChange(evt);
                }
            });

    }

    public void disableFadeoutEffekt(){
        // Does nothing when hidden or already collapsed; old and new values always differ, so the
        // event always fires.
        if (! isVisible()) return;
        if (! fadeoutActive) return;
        fadeoutActive = false;
        firePropertyChange("FadeoutAttentionDialog.fadeoutActive", true, false);
    }
    
    private void fadeoutActiveChange(final PropertyChangeEvent evt){
        // setUndecorated may only be called on a non-displayable window, so the window is disposed
        // first and shown again at the end.
        dispose();

        // The background must be opaque before decorations return, because a decorated window
        // rejects a translucent background.
        setBackground(new Color(0,0,0));
        setUndecorated(false);

        if ( ! keepAlwaysOnTop)
                setAlwaysOnTop(keepAlwaysOnTop);

        // Moves the virtual pane out of the grid and, bypassing the override, makes it the
        // window's real content pane.
        super.getContentPane().remove(virtualContentPane);
        super.setContentPane(virtualContentPane);
        // From here on a plain dialog: the decorated window takes no translucent backdrop again.
        fadeoutMode = false;
        if (virtualContentPaneSize != null)
            super.setSize(virtualContentPaneSize);
        else
            super.pack();

        final Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Centres on the usable screen area: with 1920 pixels of width, a 400-pixel content pane
        // and an 8-pixel left inset, x is 960 - 200 - 8 = 752.
        setLocation(((int)( ((rec.getWidth() / 2 )) ))-(getContentPane().getWidth()/2) - getInsets().left, ((int)( ((rec.getHeight() / 2 )) ))  - (getContentPane().getHeight()/2) - getInsets().top);

        
        super.setVisible(true);
    }

    public void setKeepAlwaysOnTopOnCollapse(boolean keepAlwaysOnTop) {
        this.keepAlwaysOnTop = keepAlwaysOnTop;
    }


    @Override
    public Container getContentPane(){
        if (fadeoutMode)
            return virtualContentPane;
        else
            return super.getContentPane();
    }

    @Override
    public void pack(){
        if (fadeoutMode){
            // While the backdrop is showing, packing would shrink the full-screen window, so the
            // call is dropped.
            if (! fadeoutActive){
                super.pack();

                final Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                setLocation(((int)( ((rec.getWidth() / 2 )) ))-(getContentPane().getWidth()/2) - getInsets().left, ((int)( ((rec.getHeight() / 2 )) ))  - (getContentPane().getHeight()/2) - getInsets().top);
            }
        } else
            super.pack();
    }

    @Override
    public void setContentPane(final Container contentPane){
        if (fadeoutMode){
            if (virtualContentPane != null)
                super.getContentPane().remove(virtualContentPane);

            virtualContentPane = contentPane;
            super.getContentPane().add(virtualContentPane, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        } else
            super.setContentPane(contentPane);
    }

    @Override
    public void setVisible(boolean b){
        // Only the hidden-to-shown transition in fade-out mode builds the backdrop; any other call
        // passes straight through.
        if ( ! isVisible() && b && fadeoutMode){

            setBackground(new Color(0, 0, 0, 128));

            final Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            super.setSize(rec.width, rec.height);
            // A size recorded by setSize during an earlier active period becomes the preferred
            // size of the centred content.
            if (virtualContentPaneSize != null)
                virtualContentPane.setPreferredSize(virtualContentPaneSize);
            setLocation(0,0);

            fadeoutActive = true;
        }
        super.setVisible(b);
    }

    @Override
    public void setSize(int width, int height){
        // While the effect is active the window must stay full-screen, so the size is kept for the
        // content and applied when the window collapses.
        if (fadeoutActive)
            virtualContentPaneSize = new Dimension(width, height);
        else
            super.setSize(width, height);
    }
}
