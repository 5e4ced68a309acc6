package com.caltavik.android.core.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * Hosts a tab's child activities inside one ActivityGroup. The ids are kept in start order, and
 * the top id is the one whose window is shown.
 */
public class ActivityStack extends ActivityGroup {

    private Stack<String> stack;

    /**
     * getIntent().getExtras().get("InitialIntent") is used to show the first activity for a tab.
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an existing stack if onCreate runs again on the same instance.
        if (stack == null) {
            stack = new Stack<String>();
        }

        Intent initialIntent = null;
        String initialIntentTag = null;
        // When getIntent().getExtras().get("InitialIntent") is null, it
        // will throw the exception
        try {

            // Without extras, nothing is pushed and the group starts with an empty stack.
            initialIntent = (Intent) getIntent().getExtras().get("InitialIntent");

            // The tag\id passed to individual tabs for giving the names to the activities
            initialIntentTag = getIntent().getExtras().getString("InitialIntentTag");

        } catch (Exception e) {

        }

        if (initialIntent != null) {

            if (initialIntentTag == null) {
                // Without a tag, the component class name becomes the id. Two untagged pushes of
                // the same class therefore share one id.
                push(initialIntent.getComponent().getClassName(), initialIntent);
            } else {
                push(initialIntentTag, initialIntent);

            }
        }
    }

    /**
     * A child calling finish() lands here, so the group pops that child instead of finishing
     * itself.
     */
    @Override
    public void finishFromChild(Activity child) {
        pop();
    }

    /**
     * This override is needed for processing the BACK button to go back to the previous activity.
     * 
     */
    @Override
    public void onBackPressed() {
        pop();
    }

    /**
     * Starts the activity under the given id and shows its window.
     * 
     * @param id
     * @param intent
     * @return the started activity, or null if no window was created
     */
    public Activity push(String id, Intent intent) {

        Log.d("stack", "Pushing intent with id " + id);

        LocalActivityManager activityManager = getLocalActivityManager();
        // With CLEAR_TOP and SINGLE_TOP, starting an id that is already running reuses that
        // activity instead of building a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //add flags

        final Window window = activityManager.startActivity(id, intent);
        final Activity newActivity;

        if (window != null) {
            // The id is pushed only when a window came back, so the stack lists only started
            // activities. An id already on the stack moves to the top rather than standing twice.
            stack.remove(id);
            stack.push(id);
            setContentView(window.getDecorView());
            newActivity = activityManager.getCurrentActivity();

        } else {
            Log.d("stack", "Failed to create window from intent");
            newActivity = null;
        }

        return newActivity;
    }

    /**
     * Starts the activity under the given id; its window is shown only if activeWindow is set.
     * 
     * @param id
     * @param intent
     * @param activeWindow
     * @return the started activity, or null if no window was created
     */
    public Activity push(String id, Intent intent, boolean activeWindow) {

        Log.d("stack", "Pushing intent with id " + id);

        LocalActivityManager activityManager = getLocalActivityManager();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //add flags

        final Window window = activityManager.startActivity(id, intent);
        final Activity newActivity;

        if (window != null) {
            stack.remove(id);
            stack.push(id);
            // When activeWindow is false, the activity is started and pushed but the previous view
            // stays on screen.
            if (activeWindow) {
                setContentView(window.getDecorView());
            }
            newActivity = activityManager.getCurrentActivity();

        } else {
            Log.d("stack", "Failed to create window from intent");
            newActivity = null;
        }

        return newActivity;
    }

    public void pop() {
        /*
         * If at top of stack, we can't pop, so we should close the program 
         * rather than show empty screen.
         */
        if (stack.isEmpty()) {
            finish();
            return;
        }
        if(stack.size() == 1){
            Log.d("stack", "Pop, stack size is 1, activity is "+stack.peek());
            finish();
        }
        
        LocalActivityManager manager = getLocalActivityManager();

        // Destroying removes the activity from the manager, so its id can later be started fresh.
        destroy(stack.pop());

        Intent lastIntent = null;

        if (stack.size() > 0) {

            Log.d("stack", "Pop, stack size is " + stack.size() + ", top activity is "
                    + stack.peek());

            // Re-shows the new top by restarting its id with its own intent. With the flags set in
            // push, this brings back the existing instance.
            if (manager.getActivity(stack.peek()) == null) {
                Log.d("stack", "Activity for id " + stack.peek() + " is null.");
            } else if (manager.getActivity(stack.peek()).getIntent() == null) {
                Log.d("stack", "Intent for activity " + stack.peek() + " is null.");
            } else {
                lastIntent = manager.getActivity(stack.peek()).getIntent();

                Window newWindow = manager.startActivity(stack.peek(), lastIntent);
                setContentView(newWindow.getDecorView());
            }
        }
    }

    /**
     * Destroys every entry except the bottom one, then re-shows it. With a single entry or none it
     * only logs.
     */
    public void popToRoot() {
      
        if(stack.size() <= 1){
            Log.d("stack", "Pop to root, stack size is " + stack.size() + ", activity is " + getTopActivityId());
        }
        else{
            
            LocalActivityManager manager = getLocalActivityManager();
            while(stack.size()>1){
                destroy(stack.pop());
            }
            
            Intent lastIntent = null;

            if (manager.getActivity(stack.peek()) == null) {
                Log.d("stack", "Activity for id " + stack.peek() + " is null.");
            } else if (manager.getActivity(stack.peek()).getIntent() == null) {
                Log.d("stack", "Intent for activity " + stack.peek() + " is null.");
            } else {
                lastIntent = manager.getActivity(stack.peek()).getIntent();
                Window newWindow = manager.startActivity(stack.peek(), lastIntent);
                setContentView(newWindow.getDecorView());
            } 
        }
    }
    
    public void pop(boolean activeWindow) {
        /*
         * If at top of stack, we can't pop, so we should close the program 
         * rather than show empty screen.
         */
        if (stack.isEmpty()) {
            finish();
            return;
        }
        if(stack.size() == 1){
            Log.d("stack", "Pop, stack size is 1, activity is "+stack.peek());
            finish();
        }
        LocalActivityManager manager = getLocalActivityManager();

        destroy(stack.pop());
        if (activeWindow && stack.size() > 0) {

            Log.d("stack", "Pop, stack size is " + stack.size() + ", top activity is "
                    + stack.peek());
            if (manager.getActivity(stack.peek()) == null) {
                Log.d("stack", "Activity for id " + stack.peek() + " is null.");
            } else if (manager.getActivity(stack.peek()).getIntent() == null) {
                Log.d("stack", "Intent for activity " + stack.peek() + " is null.");
            } else {
                final Intent lastIntent = manager.getActivity(stack.peek()).getIntent();
                final Window newWindow = manager.startActivity(stack.peek(), lastIntent);
                setContentView(newWindow.getDecorView());
            }
        }
    }

    /**
     * Never returns null. An empty stack yields an empty string.
     */
    public String getTopActivityId() {

        if (stack.size() > 0)
            return stack.peek();
        else {
            Log.d("ifactor", "stack size is zero...");
            return "";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always lets the menu open. Its contents come from the child in onPrepareOptionsMenu.
        return true;
    }

    /**
     * Forwards menu preparation to the current child activity if it overrides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Activity child = getLocalActivityManager().getCurrentActivity();
        boolean result = false;

        try {
            // Only a child that overrides the method is called. A null child or any reflection
            // failure leaves result false, which hides the menu.
            Method m = child.getClass().getMethod("onPrepareOptionsMenu", new Class[] { Menu.class });
            if (Util.isMethodOverriden(m)) {
                result = child.onPrepareOptionsMenu(menu);
            }
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    /**
     * Forwards menu item selection to the current child activity if it overrides it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity child = getLocalActivityManager().getCurrentActivity();
        boolean result = false;
        try {
            Method m = child.getClass().getMethod("onOptionsItemSelected", new Class[] { MenuItem.class });
            if (Util.isMethodOverriden(m)) {
                result = child.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * After destroyActivity, the id is also removed from the manager's private mActivities map and
     * mActivityArray list through reflection. Returns false only when there is no manager.
     * Otherwise it returns true, even if nothing was found or reflection failed.
     */
    public boolean destroy(String id) {
        LocalActivityManager activityManager = getLocalActivityManager();
        if (activityManager != null) {
            activityManager.destroyActivity(id, false);
            try {
                Field mActivities = LocalActivityManager.class.getDeclaredField("mActivities");
                if (mActivities != null) {
                    mActivities.setAccessible(true);
                    Map<String, Object> activities = (Map<String, Object>) mActivities.get(activityManager);
                    if (activities != null) {
                        activities.remove(id);
                    }
                    Field mActivityArray = LocalActivityManager.class.getDeclaredField("mActivityArray");
                    if (mActivityArray != null) {
                        mActivityArray.setAccessible(true);
                        ArrayList<Object> list = (ArrayList<Object>) mActivityArray.get(activityManager);
                        if (list != null) {
                            for (Object activityRecord : list) {
                                Field idField = activityRecord.getClass().getDeclaredField("id");
                                if (idField != null) {
                                    idField.setAccessible(true);
                                    String _id = (String) idField.get(activityRecord);
                                    if (id.equals(_id)) {
                                        // Returning right after the remove stops the for-each loop
                                        // before it touches the modified list, which would throw
                                        // ConcurrentModificationException.
                                        list.remove(activityRecord);
                                        return true;//fine, activity found and is removed..return true
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Reflection failures are only printed, and the method still returns true.
                e.printStackTrace();
            }
        } else {
            return false;//activity manager already null..return false
        }
        return true;//destroyed activity not found but assuming it is destroyed anyways, return true
    }
}
