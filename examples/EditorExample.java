import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.inet.editor.BaseEditor;

/**
 * Example start: a window with a BaseEditor, the HTML file named on the command line loaded into it
 * (empty without one). The editor's HTML is printed to standard output when the window closes.
 */
public class EditorExample {

    public static void main( String[] args ) throws Exception {
        // The file is read as UTF-8 on the main thread before any Swing work is queued. Without an
        // argument the editor starts from an empty string.
        String html = args.length > 0 ? new String( Files.readAllBytes( Paths.get( args[0] ) ), StandardCharsets.UTF_8 ) : "";
        SwingUtilities.invokeLater( () -> {
            BaseEditor editor = new BaseEditor( true );
            editor.setText( html, true );
            JFrame frame = new JFrame( "BaseEditor" );
            frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            frame.addWindowListener( new WindowAdapter() {
                @Override
                public void windowClosed( WindowEvent e ) {
                    // DISPOSE_ON_CLOSE disposes the frame, which fires windowClosed once, so the
                    // HTML is printed after the window is gone.
                    System.out.println( editor.getText() );
                }
            } );
            frame.add( editor );
            frame.setSize( 800, 600 );
            frame.setVisible( true );
        } );
    }
}
