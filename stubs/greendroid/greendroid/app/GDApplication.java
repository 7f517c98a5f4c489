/*
 * Stand-in for GreenDroid's GDApplication (GreenDroid is served by no registry): the plain
 * Application that WebReadApplication extends.
 */
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
