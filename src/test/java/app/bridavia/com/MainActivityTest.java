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
    @Test public void launchShowsButtonAndLoadsHome(){
        MainActivity a=Robolectric.setupActivity(MainActivity.class);
        ViewGroup content=(ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup page=(ViewGroup)content.getChildAt(0);
        assertEquals("NOTIFIKASI",((Button)page.getChildAt(0)).getText().toString());
        WebView web=(WebView)((ViewGroup)page.getChildAt(1)).getChildAt(1);
        assertEquals("https://scores.example/",shadowOf(web).getLastLoadedUrl());
    }
}
