/*
 * Looks up an MMS message on the Cubacel web service by its PIN, saves the message's attached
 * files to external storage and shows the text code the service returns. onCreate takes the PIN
 * from the "code" intent extra, which may be preceded by a date and a sender. If Util reports a
 * connection, it starts the MMSCubacell background task. The task fetches the legacy page and
 * follows each link to save a raw file, load the text page or load an image page, recording
 * failures in the shared error1 field. onPostExecute then reads error1 and documentText, both
 * filled in the background, to pick the message to show, and the lifecycle methods cancel the task
 * and dismiss its progress dialog.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cu.lestebang.utiletecsalite.lite.BaseActivity;
import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class downMMSActivity extends BaseActivity {
    private ImageView qrPINImageview;   // Imagen del código QR
    private TextView tvErrorMM, tvCodeMMS;
    /**
     * Holds the last page parsed in the background: first the main PIN page, then any image page
     * resolveImg loads, which replaces it.
     */
    private Document document;
    /**
     * Set only by resolveText; when it stays null and there is no error, onPostExecute shows
     * neither a code nor a message.
     */
    private Document documentText;
    /**
     * Kept so onStop and onDestroy can cancel the running lookup; stays null when there was no
     * connection at start.
     */
    private AsyncTask asyncTaskMMSCubacell;
    /**
     * Message of the latest failure from any background step; each later failure overwrites it,
     * and onPostExecute shows it in preference to any result.
     */
    private String error1;
    /**
     * PIN used by the copy button; the task gets its own copy through the MMSCubacell constructor.
     */
    private String mmsPIN;
    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Created in onPreExecute and set to null in onPause, so every later use checks for null
     * first.
     */
    private ProgressDialog progressDialoge;
    private String QRcode;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_down_mms );

        //Se pone la barra personalizada
        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        tvErrorMM = ( TextView ) findViewById( R.id.tvErrorMM );
        tvCodeMMS = ( TextView ) findViewById( R.id.tvCodeMMS );
        TextView tvDescriptionMMS = ( TextView ) findViewById( R.id.tvDescriptionMMS );
        TextView ivCopyPIN = ( TextView ) findViewById( R.id.ivCopyPIN );

        //Se capta el valor del PIN
        String valueExtra = getIntent().getStringExtra( "code" );
        TextView tvDataMMS = ( TextView ) findViewById( R.id.tvDataMMS );


        // A comma-separated extra is read as date, sender and PIN in that order, and the date and
        // sender are shown above the result; any pieces after a third comma are ignored.
        if( valueExtra.contains( "," ) ) {
            String fecha = valueExtra.split( "," )[0];
            String desde = valueExtra.split( "," )[1];
            mmsPIN = valueExtra.split( "," )[2];

            tvDataMMS.setVisibility( View.VISIBLE );
            tvDataMMS.setText( "Fecha: " + fecha + "\n" + "De: " + desde );

            //Se verifica si hay conexión a Internet
            if( Util.isConected( this ) ) {
                asyncTaskMMSCubacell = new MMSCubacell( mmsPIN ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            }

        } else {
            // A typed PIN is the whole extra; it is kept for the copy button too.
            mmsPIN = valueExtra;
            //Se verifica si hay conexión a Internet
            if( Util.isConected( this ) ) {
                asyncTaskMMSCubacell = new MMSCubacell( valueExtra ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            }
        }

        // Copies the activity's mmsPIN, which both branches above set, and reports through a Toast
        // whether the clipboard service was available.
        ivCopyPIN.setOnClickListener( v -> {

            ClipboardManager clipboard = ( ClipboardManager ) getSystemService( Context.CLIPBOARD_SERVICE );
            ClipData clip = ClipData.newPlainText( "text", mmsPIN );
            if( clipboard != null ) {
                clipboard.setPrimaryClip( clip );
                Toast.makeText( downMMSActivity.this, "PIN copiado", Toast.LENGTH_LONG ).show();
            } else {
                Toast.makeText( downMMSActivity.this, "Error: PIN no copiado", Toast.LENGTH_LONG ).show();
            }
        } );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the dialog from outliving the window; the field is cleared
        // afterwards, which is why onPostExecute checks it for null.
        if( this.progressDialoge != null && this.progressDialoge.isShowing() )
            this.progressDialoge.dismiss();

        this.progressDialoge = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( asyncTaskMMSCubacell != null ) {
            // cancel(true) interrupts the worker thread, and a cancelled AsyncTask does not run
            // onPostExecute.
            asyncTaskMMSCubacell.cancel( true );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling on stop as well as on destroy ends the lookup as soon as the screen is no
        // longer visible.
        if( asyncTaskMMSCubacell != null ) {
            asyncTaskMMSCubacell.cancel( true );
        }
    }

    /**
     * Runs the whole lookup off the main thread: doInBackground does the network and file work and
     * writes results into the activity fields, and onPostExecute reads them on the main thread.
     */
    private class MMSCubacell extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the activity's mmsPIN so the request uses the value passed in when the task was
         * created.
         */
        final String mmsPIN;

        MMSCubacell( String mmsPIN ) {
            this.mmsPIN = mmsPIN;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialoge = new ProgressDialog( downMMSActivity.this );
            progressDialoge.setMessage( getString( R.string.tcfoi ) );
            progressDialoge.setCanceledOnTouchOutside( false );
            progressDialoge.show();
            // Backing out of the dialog cancels the task, which also interrupts any request in
            // progress.
            progressDialoge.setOnCancelListener( dialog -> cancel( true ) );
        }

        @Override
        protected Void doInBackground( Void... voids ) {

            Connection.Response response = null;
            //Obtengo la url que me debe llevar
            String mmsURL = "http://mms.cubacel.cu/cgi-bin/legacy_cgi?pin=" + mmsPIN + "&x=1&y=1";
            boolean error = false;

            try {
                // Uses a 60-second timeout and a desktop browser user agent; redirects are
                // followed, so the response is the final page.
                response = Jsoup.connect( mmsURL )
                        .timeout( 60000 )
                        .userAgent( "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30" )
                        .method( Connection.Method.GET )
                        .followRedirects( true )
                        .execute();

            } catch( UnknownHostException e ) {
                // Every failure path sets error, so the parse step below, which needs a non-null
                // response, is skipped.
                error = true;
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

            } catch( SocketTimeoutException e ) {
                error = true;
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

            } catch( IOException e ) {
                error = true;
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            }

            if( !error ) {
                try {
                    document = response.parse();
                    // get all links in page and ready to dowin Text, Images or Videos
                    Map<String, String> cookies = response.cookies();
                    Elements links = document.select( "a" );
                    int count = links.size();

                    // Links are sorted by href: any without "&ext=html" is a direct file and is
                    // downloaded as is, html links containing "?file=text_" go to resolveText and
                    // those with "?file=li-img" go to resolveImg, and other html links are
                    // skipped.
                    for( Element link : links ) {

                        String url = link.attr( "href" );
                        if( !url.contains( "&ext=html" ) ) {
                            resolveFile( url, cookies );
                        } else if( url.contains( "?file=text_" ) && url.contains( "&ext=html" ) ) {
                            resolveText( url, cookies );
                        } else if( url.contains( "?file=li-img" ) && url.contains( "&ext=html" ) ) {
                            resolveImg( url, cookies );
                        }
                        // count starts at the number of links and the loop breaks when it reaches
                        // 1, so with 4 links, links 1 to 3 are resolved and link 4 is not; with a
                        // single link, count drops to 0, the break never fires and that link is
                        // handled.
                        count--;
                        if( count == 1 ) break;
                    }

                } catch( UnknownHostException e ) {
                    error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

                } catch( SocketTimeoutException e ) {
                    error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

                } catch( IOException e ) {
                    e.printStackTrace();
                    error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {

            // Si hubo un error en el proceso lo muestro
            if( error1 != null ) {
                tvErrorMM.setVisibility( View.VISIBLE );
                tvErrorMM.setText( error1 + getString( R.string.errorMMSTo ) );

            } else if( documentText != null ) {
                //Verifica si el PIN está mal
                if( documentText.title().equals( "Untitled Document" ) ) {
                    tvErrorMM.setVisibility( View.VISIBLE );
                    tvErrorMM.setText( R.string.downMMSActvErrorPIN );
                } else {
                    //Verifica si no se pudo obtener el código
                    Elements fonts = documentText.getElementsByTag( "font" );
                    // A text page without font elements means the code could not be read.
                    if( fonts.size() == 0 ) {
                        tvErrorMM.setVisibility( View.VISIBLE );
                        tvErrorMM.setText( R.string.downMMSActvNoconexion );
                    } else {
                        //Se obtiene el código
                        for( Element element : fonts ) {
                            tvCodeMMS.setText( element.ownText() );
                        }
                    }
                }
            }

            // Checks for null because onPause may already have cleared the dialog.
            if( progressDialoge != null && progressDialoge.isShowing() )
                progressDialoge.dismiss();
        }

        /**
         * Loads an html image page and hands only the first image whose src points at
         * mms.cubacel.cu with "?file=li-img" to resolveFile; the parsed page replaces the document
         * field.
         */
        private void resolveImg( String url, Map<String, String> cookies ) {

            try {
                Connection.Response response = Jsoup.connect( url )
                        .timeout( 60000 )
                        .cookies( cookies )
                        .method( Connection.Method.GET )
                        .followRedirects( true )
                        .execute();
                document = response.parse();

                Elements images = document.select( "img" );

                // Solo se descarga la primera imagen válida
                for( Element image : images ) {
                    String url_image = image.attr( "src" );

                    if( url_image.contains( "http://mms.cubacel.cu" ) && url_image.contains( "?file=li-img" ) ) {
                        resolveFile( url_image, cookies );
                        break;
                    }
                }
            } catch( UnknownHostException e ) {
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

            } catch( SocketTimeoutException e ) {
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

            } catch( IOException e ) {
                e.printStackTrace();
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            }
        }

        /**
         * Loads the text page into documentText; a failed request leaves documentText unchanged
         * and records error1. UnknownHostException is an IOException, so the second catch of the
         * request also covers it.
         */
        private void resolveText( String url, Map<String, String> cookies ) {
            // get text message
            boolean error = false;
            Connection.Response response = null;
            try {
                response = Jsoup.connect( url )
                        .timeout( 60000 )
                        .cookies( cookies )
                        .method( Connection.Method.GET )
                        .followRedirects( true )
                        .execute();
            } catch( SocketTimeoutException e ) {
                error = true;
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            } catch( IOException e ) {
                error = true;
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            }

            if( !error ) {
                try {
                    documentText = response.parse();
                } catch( UnknownHostException e ) {
                    error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

                } catch( SocketTimeoutException e ) {
                    error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();

                } catch( IOException e ) {
                    e.printStackTrace();
                    error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
                }
            }
        }

        /**
         * Downloads file_url with ignoreContentType so non-html bodies are accepted, then writes
         * the bytes to DescargasUEmms on external storage. A failed request only sets error1: the
         * folder is still prepared, but nothing is written because response stays null.
         */
        private void resolveFile( String file_url, Map<String, String> cookies ) {

            // The name and extension come from the "=" pieces of the URL, so the URL needs at
            // least two "=" and ten characters after the first one; otherwise the link is skipped. For
            // example, "...?file=abcdefghij&ext=jpg" yields piece [1] "abcdefghij&ext", which is
            // cut to "abcdefghij", and extension ".jpg".
            String[] parts = file_url.split( "=" );
            if( parts.length < 3 || parts[1].length() < 10 ) return;
            String filename = parts[1];
            filename = filename.substring( 0, 10 );
            String extension = '.' + parts[2];
            boolean ok = false;

            Connection.Response response = null;
            try {

                response = Jsoup.connect( file_url )
                        .cookies( cookies )
                        .ignoreContentType( true )
                        .execute();

            } catch( UnknownHostException e ) {
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            } catch( SocketTimeoutException e ) {
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            } catch( IOException e ) {
                e.printStackTrace();
                error1 = getString( R.string.actv_portalnauta_loginerror ) + e.getMessage();
            }

            // mkdir creates only the last folder, so this relies on the external storage root
            // existing; ok becomes true if the folder was made here.
            File file2save_folder = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DescargasUEmms/" );
            if( !file2save_folder.exists() )
                if( file2save_folder.mkdir() )
                    ok = true;

            // Covers a folder that already existed, for which mkdir was not tried.
            if( file2save_folder.exists() )
                ok = true;

            if( ok ) {

                FileOutputStream out = null;
                try {
                    File file2save = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DescargasUEmms" + File.separator + filename + extension );
                    // The file is opened only if the request succeeded and its canonical path lies
                    // inside the folder, so a name or extension that resolves outside
                    // DescargasUEmms is not written; an existing file with the same name is
                    // overwritten.
                    if( response != null && isInsideFolder( file2save, file2save_folder ) ) {
                        out = new FileOutputStream( file2save );
                    }
                } catch( FileNotFoundException e ) {
                    e.printStackTrace();
                }

                if( out != null ) {
                    try {
                        if( response != null ) {
                            out.write( response.bodyAsBytes() );
                        }
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }

                    // Closed in its own try so the stream is released even after a failed write.
                    try {
                        out.close();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                }
            }else
                // El Toast debe mostrarse desde el hilo principal
                runOnUiThread( () -> Toast.makeText(getApplicationContext(),getString(R.string.no_creo_directorio),Toast.LENGTH_LONG).show() );
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
         * keeps a sibling such as ".../DescargasUEmmsX/a.jpg" from matching the
         * ".../DescargasUEmms" prefix. Returns false when a path cannot be resolved, so the file
         * is not written.
         */
        private boolean isInsideFolder( File file, File folder ) {
            try {
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith( base );
            } catch( IOException e ) {
                e.printStackTrace();
                return false;
            }
        }
    }

}
