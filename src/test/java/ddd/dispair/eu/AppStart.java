package ddd.dispair.eu;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would and delivers the steps given in -Dtaps, separated by ';':
 * "x,y" taps the screen, "click:Label" clicks a shown view, "type:id=text" types into a field,
 * "back" presses the back key (closing the dialog on top, if any).
 * After the start and each step it saves target/screen-N.png and prints the dialogs' texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        Driver driver = new Driver();
        show(driver, 0, "start");
        String taps = System.getProperty("taps", "");
        int n = 0;
        for (String step : taps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("back")) back(driver);
            else if (step.startsWith("click:")) driver.click(step.substring(6));
            else if (step.startsWith("type:")) driver.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else driver.tap(Float.parseFloat(step.split(",")[0]), Float.parseFloat(step.split(",")[1]));
            show(driver, ++n, step);
        }
    }

    private static void back(Driver driver) {
        if (driver.dialogs().isEmpty()) driver.top().onBackPressed();
        else driver.dialogs().get(driver.dialogs().size() - 1).cancel();
        driver.settle();
    }

    private static void show(Driver driver, int n, String step) throws Exception {
        driver.save("target/screen-" + n + ".png");
        System.out.println("== step " + n + " (" + step + "): " + driver.top().getLocalClassName() + ", saved target/screen-" + n + ".png");
        for (Dialog d : driver.dialogs()) {
            System.out.println("   dialog: " + String.join(" | ", Driver.textsOf(d.getWindow().getDecorView())));
        }
    }
}
