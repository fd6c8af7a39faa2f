/*
 * A Robolectric run that starts MainActivity with a launcher intent and prints what the screen
 * shows. The intent can carry an lsk_url taken from a system property. It prints the top button's
 * text, the last URL the WebView loaded and, if one is still showing, the latest dialog's title,
 * message and two buttons. It reuses MainActivityTest's view-walking helpers, so it relies on the
 * same layout.
 */
package app.bridavia.com;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android would and prints what the screen shows: mvn -q test -Dtest=Launch [-Dlsk_url=…] */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch(){
        Intent intent=new Intent(Intent.ACTION_MAIN);
        if(System.getProperty("lsk_url")!=null)intent.putExtra("lsk_url",System.getProperty("lsk_url"));
        // setup() runs the full start-up lifecycle, so any dialog the activity raises on start
        // already exists here.
        MainActivity a=Robolectric.buildActivity(MainActivity.class,intent).setup().get();
        System.out.println("button: "+((Button)MainActivityTest.column(a).getChildAt(0)).getText());
        System.out.println("page: "+shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());
        AlertDialog d=(AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog was raised, or the latest one was already dismissed, the run ends after the
        // page line.
        if(d==null||!d.isShowing())return;
        ShadowAlertDialog s=shadowOf(d);
        // The title is a custom TextView. Its line breaks are turned into spaces so the title
        // prints on one line.
        System.out.println("dialog: "+((TextView)s.getCustomTitleView()).getText().toString().replace('\n',' '));
        System.out.println("  "+s.getMessage());
        System.out.println("  ["+d.getButton(AlertDialog.BUTTON_NEGATIVE).getText()+"] ["+d.getButton(AlertDialog.BUTTON_POSITIVE).getText()+"]");
    }
}
