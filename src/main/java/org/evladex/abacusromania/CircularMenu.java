/*
 * Builds a radial menu around a hidden button, the circular-menu library's FloatingActionButton,
 * placed at the right-center of the activity, with one inflated icon-and-title view per CustomMenu
 * entry, and toggles it from the fabClick button in the activity layout. The item list must be
 * set, through the two-argument constructor or addMenuItems, before setOnMenuListener, because
 * that call finds fabClick and immediately builds the button and menu in onCreate;
 * refreshMenuItems rebuilds them for a new list. Tapping fabClick hides it, shows the hidden
 * button and posts an open of the menu. Closing spins the button back, restores fabClick and
 * notifies both listeners. Item taps close the menu and report the item's index.
 */
package org.evladex.abacusromania;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

import java.util.ArrayList;

import org.evladex.abacusromania.customMenu.CustomMenu;
import org.evladex.abacusromania.customMenu.DefaultAnimationHandler;
import org.evladex.abacusromania.utils.Utility;

public class CircularMenu implements View.OnClickListener {


    private FloatingActionButton fabClick;
    /**
     * The button that anchors the radial menu, distinct from the Material fabClick; it is GONE
     * whenever the menu is hidden.
     */
    private com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton fabRightCenterButton;
    private FloatingActionMenu fabRightCenterMenu;
    private CircularMenuInterface mCircularMenuInterface;
    private CircularAnimation circularAnimation;
    /**
     * The handler and runnable hold the pending delayed open, kept so removeAnimThread can cancel
     * it.
     */
    private Handler animHandler;
    private Runnable animRunnable;

    private ArrayList<CustomMenu> customMenus;

    private Context context;
    private Activity activity;

    public CircularMenu(Context context) {
        this.context = context;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        this.activity = (Activity) context;
    }

    public CircularMenu(Context context, ArrayList<CustomMenu> customMenus) {
        this.context = context;
        this.activity = (Activity) context;
        this.customMenus=customMenus;
    }


    public void setOnMenuListener(CircularMenuInterface mCircularMenuInterface) {
        this.mCircularMenuInterface=mCircularMenuInterface;
        fabClick = activity.findViewById(R.id.fabClick);
        fabClick.setOnClickListener(this);
        onCreate();
    }


    //called to pass menu items
    public void addMenuItems(ArrayList<CustomMenu> customMenus) {
        this.customMenus=customMenus;
    }

    //called to refresh menu view
    public void refreshMenuItems(ArrayList<CustomMenu> customMenus) {
        this.customMenus=customMenus;
        onCreate();
    }

    //used to listen to menu animation ends
    public void setMenuAnimationListener(CircularAnimation circularAnimation) {
        this.circularAnimation=circularAnimation;
    }



    /**
     * Builds a fresh button and menu from customMenus; dropping the previous button first keeps a
     * rebuild from leaving a second one attached to the layout.
     */
    private void onCreate() {

        //remove existing button if available
        if(fabRightCenterButton!= null){
            ((ViewGroup)fabRightCenterButton.getParent()).removeView(fabRightCenterButton);
            fabRightCenterButton = null;
        }
        int itemSize = Utility.dpToPx(36);

        int itemMargin = Utility.dpToPx(12);


        int actionIconSize = Utility.dpToPx(16);

        int actionIconMargin = Utility.dpToPx(36);

        //controls menu radius...
        int actionViewSize = Utility.dpToPx(customMenus.size() * 24); // 24dp for one button then consider radius accordingly


        // The radius above grows with item count: 3 items give 72 dp and 5 give 120 dp, converted
        // by Utility.dpToPx. This empty image view is only the button's content; the visible icon
        // comes from the ic_add_big background.
        AppCompatImageView starIcon = new AppCompatImageView(context);

        com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.LayoutParams itemParams = new
                com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton
                        .LayoutParams(itemSize, itemSize);
        itemParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
        starIcon.setLayoutParams(itemParams);
        com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.LayoutParams subActionItemParams = new com.oguzdev.circularfloatingactionmenu
                .library
                .FloatingActionButton.LayoutParams(actionIconSize, actionIconSize);
        subActionItemParams.setMargins(actionIconMargin, actionIconMargin, actionIconMargin, actionIconMargin);

        fabRightCenterButton =
                new com.oguzdev.circularfloatingactionmenu.library
                        .FloatingActionButton.Builder(activity).setContentView( starIcon,
                        subActionItemParams).setBackgroundDrawable(R.drawable.ic_add_big)
                        .setPosition(com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.POSITION_RIGHT_CENTER)
                        .setLayoutParams(itemParams)
                        .build();

        // Starting GONE matters because showHideMenu treats GONE as the closed state.
        fabRightCenterButton.setVisibility(View.GONE);

        FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(activity);
        setAndAddViews(builder);
        // Items are spread between the 260 and 100 degree angles given here, at the radius
        // computed above.
        builder.setRadius(actionViewSize)
                .attachTo(fabRightCenterButton)
                .setAnimationHandler(new DefaultAnimationHandler())
                .setStartAngle(260)
                .setEndAngle(100);
        fabRightCenterMenu = builder.build();

        //set close/open menu listener
        fabRightCenterMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // Each open snaps the button to 180 degrees and animates it to 45; each close
                // snaps it to 135 and animates it to 0.
                fabRightCenterButton.setRotation(180f);
                PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(View.ROTATION, 45f);
                ObjectAnimator trans = ObjectAnimator.ofPropertyValuesHolder(fabRightCenterButton, holder);
                trans.start();
                mCircularMenuInterface.menuOpen();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                fabRightCenterButton.setRotation(135f);
                PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(View.ROTATION, 0f);
                ObjectAnimator trans = ObjectAnimator.ofPropertyValuesHolder(fabRightCenterButton, holder);
                trans.start();

                // hide the menu once the rotation has finished
                trans.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        hideMenu();
                        if(circularAnimation != null)
                            circularAnimation.onAnimationEnds();

                    }
                });
                // menuClose fires right away, while the CircularAnimation callback and hideMenu
                // wait for the rotation to end.
                mCircularMenuInterface.menuClose();
            }
        });
    }

    private void setAndAddViews(FloatingActionMenu.Builder builder) {

        // The loop index is the position later passed to menuItemClicked, so list order fixes both
        // placement and reported index.
        for (int i = 0; i< customMenus.size(); i++) {

            View view = getView(i);
            initEachView(view, i);

            addSubActionView(builder, view);
        }
    }

    /**
     * Sizes the views for item i. Only the first and last items get extra height, padding and
     * title margin, scaled by list size. With 4 items the padding is 16 dp, the item height
     * 16+37=53 dp, and the title margin 2 dp. Because menuSize/2 is integer division before
     * Math.ceil, 5 items also give 2 dp.
     */
    private void initEachView(View view, int i) {

        CustomMenu customMenu = getCustomMenu(i);
        int itemSize = Utility.dpToPx(35);

        int actionLabelMarginStart = 0;

        int first = 0;//1 for the first or the last menu item
        int last = 0;//1 for the first or the last menu item
        int topBottomMargin = 0;
        int buffer = 4;

        int topBottomPadding = 0;
        //calculating margin according to menu size: circle or down direction of radius
        int menuSize = customMenus.size();
        if(i ==0 || i == (menuSize-1)){
            first = 1; //coming here means this is the first or the last menu item
            last = 1;
            topBottomPadding = Utility.dpToPx(Math.round(menuSize * buffer));
            topBottomMargin = Utility.dpToPx((int) Math.ceil((menuSize)/2));
            Log.d("DREG", "topBottomMargin: " + topBottomMargin);
        }

        // With 4 items the gap between logo and title is 350/4=87 dp. Both end items take the
        // wider 500/4=125 dp, since last is set for the first item as well.
        actionLabelMarginStart = Utility.dpToPx(350 / customMenus.size());//separate logo and title

        if(last == 1) {
            actionLabelMarginStart = Utility.dpToPx(500 / customMenus.size());//separate logo and title
        }

        LinearLayout layoutItem = view.findViewById(R.id.layoutItem);

        layoutItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, first == 1 ? Utility.dpToPx(Math.round(menuSize * buffer) + 37) : ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(Utility.dpToPx(120),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The extra padding and margin go below the first item and above the last; a one-item list
        // takes only the first branch.
        if (i == 0){
            layoutItem.setPadding(0,0,0,topBottomPadding);
            titleParams.setMargins(0, 0, Utility.dpToPx(10), topBottomMargin);
        }
        else if(i == menuSize-1)
        {
            layoutItem.setPadding(0,topBottomPadding,0,0);
            titleParams.setMargins(0, topBottomMargin, Utility.dpToPx(10), 0);
        } else{
            titleParams.setMargins(0, 0, Utility.dpToPx(10), 0);
        }

        tvTitle.setLayoutParams(titleParams);

        CircularImageView ivLogo = view.findViewById(R.id.ivLogo);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        logoParams.setMargins(0, 0, actionLabelMarginStart, 0);
        ivLogo.setLayoutParams(logoParams);

        //set action item title
        String text = customMenu.getText();
        tvTitle.setText(text);

        //check for RTL language and align text
        if(Utility.checkRtl(text)){
            tvTitle.setGravity(Gravity.START);
        }

        //set action item icon
        Drawable drawable = ContextCompat.getDrawable(context, customMenu.getImageRes());

        //add ripple effects for lollipop or else use normal image
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivLogo.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Color.WHITE),drawable, null));
        }else{
            ivLogo.setBackground(drawable);
        }

        // End items respond only on their title and logo, so their padded area does not take taps;
        // middle items respond anywhere in layoutItemClick.
        if (i == 0 || i == menuSize-1) {
            tvTitle.setOnClickListener(v -> menuItemClick(i));
            ivLogo.setOnClickListener(v -> menuItemClick(i));
        } else {
            LinearLayout layoutItemClick = view.findViewById(R.id.layoutItemClick);
            layoutItemClick.setOnClickListener(v -> menuItemClick(i));
        }

    }

    /**
     * Closes the menu with animation only if it is open, then reports the index in either case.
     */
    private void menuItemClick(int i) {
        if(fabRightCenterMenu != null && fabRightCenterMenu.isOpen()){
            fabRightCenterMenu.close(true);
        }
        mCircularMenuInterface.menuItemClicked(i);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    public CustomMenu getCustomMenu(int position){
        return customMenus.get(position);
    }

    private void addSubActionView(FloatingActionMenu.Builder builder, View view) {
        // The sizes passed are the ones measured in getView, taken before initEachView set its
        // layout params.
        builder.addSubActionView(view, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private View getView(int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root params are not applied. measure(0, 0)
        // uses UNSPECIFIED for both dimensions, giving the view's own preferred size.
        View view = inflater.inflate(R.layout.item_layout_image_text, null, false);
        view.measure(0, 0);
        return view;
    }

    public boolean isMenuOpen(){
        // Safe to call before the menu exists; it then reports closed.
        return fabRightCenterMenu != null && fabRightCenterMenu.isOpen();
    }

    public void closeMenu(){
        // Unlike isMenuOpen, both closeMenu variants need the menu to have been built by
        // setOnMenuListener.
        fabRightCenterMenu.close(true);
    }

    public void closeMenu(boolean isAnim){
        fabRightCenterMenu.close(isAnim);
    }

    public void finishActivity(){
        // Drops any pending delayed open so it cannot run against the finishing activity.
        removeAnimThread();
        activity.finish();
    }

    private void removeAnimThread() {
        if(animHandler != null && animRunnable != null)
            animHandler.removeCallbacks(animRunnable);
    }

    @Override
    public void onClick(View v) {
        // Only the fabClick button is wired to this listener here; any earlier pending open is
        // cancelled before toggling.
        if (v.getId() == R.id.fabClick) {
            removeAnimThread();
            showHideMenu();
        }
    }

    /**
     * On a tap while the button is GONE, fabClick hides and the button shows. The open is then
     * posted 10 ms later and skipped if Utility.isActivityActive reports the activity inactive. On
     * a tap while it is visible, the menu is hidden instead.
     */
    private void showHideMenu() {
        if (fabRightCenterButton.getVisibility() == View.GONE) {
            fabClick.hide();
            fabRightCenterButton.setVisibility(View.VISIBLE);
            // Cancelling the previous post ensures at most one delayed open is pending.
            removeAnimThread();
            animHandler = new Handler();
            animRunnable = () -> {
                if (Utility.isActivityActive(activity))
                    fabRightCenterMenu.open(true);
            };
            animHandler.postDelayed(animRunnable, 10);
        } else {
            hideMenu();
        }
    }

    /**
     * Reached from both the toggle and the end of the close rotation; it restores fabClick and
     * returns the button to GONE.
     */
    private void hideMenu() {
        fabClick.show();
        fabRightCenterButton.setVisibility(View.GONE);
        fabRightCenterMenu.close(true);
    }

    /**
     * menuOpen and menuClose come from the menu state listener; menuItemClicked gets the item's
     * index in customMenus.
     */
    public interface CircularMenuInterface{
        void menuItemClicked(int position);

        void menuOpen();

        void menuClose();
    }

    /**
     * Called only when set, once the closing rotation has finished.
     */
    public interface CircularAnimation{
        void onAnimationEnds();
    }
}
