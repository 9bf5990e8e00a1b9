/*
 * Gives a frame the same fade-out behaviour: a full-screen, half-transparent black backdrop with
 * the content centred on it, collapsing into a normal decorated frame when the backdrop is
 * clicked. In fade-out mode the real content pane is a centring grid and a virtual content pane
 * sits in its middle cell; the content-pane overrides route callers to that virtual pane.
 * setVisible spreads the window over the screen and sets fadeoutActive, a backdrop click fires a
 * property change, and its listener rebuilds the window around the virtual pane and shows it
 * centred. While active, pack is ignored and setSize only records a size for the collapsed frame.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.components.KFZFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class FadeoutAttentionFrame extends KFZFrame{

    public FadeoutAttentionFrame() throws HeadlessException {
            this(false);
    }
        public FadeoutAttentionFrame(boolean fadeout) throws HeadlessException {
        setupFadeout(fadeout);
    }

    /**
     * Only the public constructors are reachable from outside; the title and
     * graphics-configuration variants are used only from within this class.
     */
    private FadeoutAttentionFrame(GraphicsConfiguration gc, boolean fadeout) {
        super(gc);
        setupFadeout(fadeout);
    }

    private FadeoutAttentionFrame(String title, GraphicsConfiguration gc, boolean fadeout) {
        super(title, gc);
        setupFadeout(fadeout);
    }

    private FadeoutAttentionFrame(String title, boolean fadeout) throws HeadlessException {
        super(title);
        setupFadeout(fadeout);
    }


    /**
     * In fade-out mode this repaints the centred virtual pane and then the translucent backdrop;
     * otherwise both calls repaint the same pane.
     */
    public void repaintContentPanes(){
        getContentPane().repaint();
        super.getContentPane().repaint();
    }

    /**
     * When false, collapsing clears always-on-top; when true the always-on-top setting is left as
     * it was.
     */
    private boolean keepAlwaysOnTop = true;
    private boolean fadeoutActive = false;
    /**
     * Set only when fade-out was requested and per-pixel translucency is supported; it decides
     * where content-pane calls go.
     */
    private boolean fadeoutMode = false;
    private Container virtualContentPane = null;
    private Dimension virtualContentPaneSize = null;

    private void setupFadeout(boolean fadeout){

            if ( ! fadeout) return;

            // Without per-pixel translucency the frame stays plain and fadeoutMode stays false.
            if (! getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)){
                System.err.println("FadeoutAttentionFrame: Es wird kein PERPIXEL_TRANSLUCENT unterstützt");
                return;
            }

            // Must be set before setContentPane below, so the new container goes into the grid
            // instead of replacing the real pane.
            fadeoutMode = fadeout;

            // A translucent background, as set in setVisible, is only allowed on an undecorated
            // window.
            setUndecorated(true);

                // the real content pane centers the virtual content pane over the translucent background
                Container fadeoutContainer = super.getContentPane(); // Masken Container
                // Columns and rows 0 and 2 take the extra space equally, keeping cell (1,1)
                // centred at its preferred size.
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
                    // Clicks that hit the centred content return a child component and leave the
                    // backdrop in place.
                    if (FadeoutAttentionFrame.super.getContentPane().getComponentAt(e.getPoint()) != FadeoutAttentionFrame.super.getContentPane() ) return;
                    disableFadeoutEffekt();
                }
            });

            // The property name matches the one fired in disableFadeoutEffekt; if the two differ,
            // clicking the backdrop no longer collapses the frame.
            addPropertyChangeListener("FadeoutAttentionDialog.fadeoutActive", new PropertyChangeListener(){

                public void propertyChange(PropertyChangeEvent evt) {
                    fadeoutActiveChange(evt);
                }
            });

    }

    public void disableFadeoutEffekt(){
        if (! isVisible()) return;
        // Does nothing when hidden or already collapsed; true and false always differ, so the
        // event always fires.
        if (! fadeoutActive) return;
        fadeoutActive = false;
        firePropertyChange("FadeoutAttentionDialog.fadeoutActive", true, false);
    }

    private void fadeoutActiveChange(final PropertyChangeEvent evt){
        // setUndecorated may only be called on a non-displayable window, so the frame is disposed
        // first and shown again at the end.
        dispose();

        // The background must be opaque before decorations return, because a decorated window
        // rejects a translucent background.
        setBackground(new Color(0,0,0));
        setUndecorated(false);

        if ( ! keepAlwaysOnTop)
                setAlwaysOnTop(keepAlwaysOnTop);

        // Moves the virtual pane out of the grid and, bypassing the override, makes it the frame's
        // real content pane.
        super.getContentPane().remove(virtualContentPane);
        super.setContentPane(virtualContentPane);
        // From here on a plain frame: the decorated window takes no translucent backdrop again.
        fadeoutMode = false;
        if (virtualContentPaneSize != null)
            super.setSize(virtualContentPaneSize);
        else
            super.pack();
        // Resets any maximised or iconified state, so the recorded or packed size takes effect.
        this.setExtendedState(Frame.NORMAL);
            
        final Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Centres on the usable screen area: with 1080 pixels of height, a 300-pixel content pane
        // and a 30-pixel top inset, y is 540 - 150 - 30 = 360.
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
            // While the backdrop is showing, packing would shrink the full-screen frame, so the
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
            // Cell (1,1) of the centring grid, filled but with zero weight, so the surrounding
            // cells absorb the rest of the screen.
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
            if (virtualContentPaneSize != null)
                virtualContentPane.setPreferredSize(virtualContentPaneSize);
            setLocation(0,0);

            fadeoutActive = true;
        }
        super.setVisible(b);
    }

    @Override
    public void setSize(int width, int height){
        // While active, the frame must stay full-screen, so the size is kept for the content and
        // applied on collapse.
        if (fadeoutActive)
            virtualContentPaneSize = new Dimension(width, height);
        else
            super.setSize(width, height);
    }

}
