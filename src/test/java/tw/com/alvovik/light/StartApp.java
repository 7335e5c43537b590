package tw.com.alvovik.light;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher on Robolectric, the phone's part played by {@link Phone}, and shows the screen
 * it reaches: its view tree on stdout and a PNG (target/screen.png). -Dstart.seconds sets how long it runs (5).
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            Phone phone = new Phone();
            phone.launch();
            Activity screen = phone.run(Long.getLong("start.seconds", 5) * 1000);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.print(Phone.dump(screen.getWindow().getDecorView()));
            Phone.png(screen, "target/screen.png");
            System.out.println("Picture: target/screen.png");
        }
    }
}
