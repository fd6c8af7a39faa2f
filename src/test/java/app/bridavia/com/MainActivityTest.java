package app.bridavia.com;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The root, the column of button and pull-to-refresh layout, and the WebView in it. */
    static ViewGroup column(MainActivity a){return (ViewGroup)((ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);}
    static WebView web(MainActivity a){return (WebView)((ViewGroup)column(a).getChildAt(1)).getChildAt(1);}

    @Test public void launchShowsButtonAndLoadsHome(){
        MainActivity a=Robolectric.setupActivity(MainActivity.class);
        assertEquals("NOTIFIKASI",((Button)column(a).getChildAt(0)).getText().toString());
        assertEquals("https://scores.example/",shadowOf(web(a)).getLastLoadedUrl());
    }
}
