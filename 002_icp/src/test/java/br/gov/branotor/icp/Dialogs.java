package br.gov.branotor.icp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives real Swing dialogs from a test: waits for a showing dialog, fills its text fields and
 * presses its buttons on the event thread.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /** A task run against a dialog. */
    public interface Action {
        void run( JDialog dialog ) throws Exception;
    }

    /**
     * Waits up to 20 s for a showing dialog whose title contains the text (any dialog for null)
     * and that holds a component of the given type (any for null).
     */
    public static JDialog await( String title, Class<? extends Component> holding ) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while ( System.currentTimeMillis() < end ) {
            for ( Window w : Window.getWindows() ) {
                if ( w instanceof JDialog && w.isShowing() ) {
                    JDialog d = ( JDialog ) w;
                    if ( ( title == null || ( d.getTitle() != null && d.getTitle().contains( title ) ) )
                            && ( holding == null || !all( d, holding ).isEmpty() ) )
                        return d;
                }
            }
            Thread.sleep( 100 );
        }
        throw new AssertionError( "Nenhum diálogo visível: " + title );
    }

    /**
     * Runs the action on the next dialog that shows, from a background thread, so the test's own
     * thread may block in the modal call. The returned reference holds what the action threw.
     */
    public static AtomicReference<Throwable> answer( final String title, final Class<? extends Component> holding, final Action action ) {
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread t = new Thread( () -> {
            try {
                action.run( await( title, holding ) );
            } catch ( Throwable e ) {
                failure.set( e );
            }
        } );
        t.setDaemon( true );
        t.start();
        return failure;
    }

    /** Every component of the type under the container, in tree order. */
    public static <T extends Component> List<T> all( Container c, Class<T> type ) {
        List<T> found = new ArrayList<T>();
        for ( Component child : c.getComponents() ) {
            if ( type.isInstance( child ) )
                found.add( type.cast( child ) );
            if ( child instanceof Container )
                found.addAll( all( ( Container ) child, type ) );
        }
        return found;
    }

    /** Puts the text in the n-th text component (0 first) of the container. */
    public static void fill( final Container c, final int n, final String text ) throws Exception {
        SwingUtilities.invokeAndWait( () -> all( c, JTextComponent.class ).get( n ).setText( text ) );
    }

    /** Presses the first button whose text is the given one. */
    public static void click( final Container c, final String text ) throws Exception {
        for ( final AbstractButton b : all( c, AbstractButton.class ) ) {
            if ( text.equals( b.getText() ) ) {
                SwingUtilities.invokeLater( b::doClick );
                return;
            }
        }
        throw new AssertionError( "Botão não encontrado: " + text );
    }

    /** Chooses the file in the dialog's JFileChooser and approves it. */
    public static void choose( final JDialog d, final File file ) throws Exception {
        final JFileChooser chooser = all( d, JFileChooser.class ).get( 0 );
        SwingUtilities.invokeLater( () -> {
            chooser.setSelectedFile( file );
            chooser.approveSelection();
        } );
    }
}
