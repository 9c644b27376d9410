/*
 * Starts the app as a user would, with Robolectric as its Android host: the stand-in servers
 * first, then MainActivity; once the first fetch has arrived it prints what the main screen shows.
 * Run by the README's start command (mvn -q test -Dtest=StartApp).
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrinex.dolarcolombia.MainActivity;
import com.melrinex.dolarcolombia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in servers at " + StandInServer.start());
        StandInServer.rates().hold();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInServer.rates().release();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
                && (activity.buscarDolar(today) == null
                || activity.findViewById(R.id.main_contenido).getVisibility() != View.VISIBLE)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
        for (int id : new int[]{R.id.dia, R.id.fecha, R.id.precio, R.id.resumen}) {
            System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
