/*
 * Drives a ViewFlipper as a tabbed pager: a row of item layouts acts as tabs, and clicking one
 * shows the flipper child with the same index. The constructor fixes the item count, and one of
 * init or initWithIcons must run before any other call, because those methods look up the flipper
 * and item views and then force a first refresh. init marks the selected tab by swapping
 * background resources, while initWithIcons swaps each tab's icon images instead, and updatePage
 * picks between the two by whether itemIcons has been filled. Each real page change sets the flip
 * animations, switches the child, tells the optional listener and, for the plans flipper, emits a
 * refresh event.
 */
package com.velnovel.android.mdm.format;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.velnovel.android.mdm.animation.FlipAnimation;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdmpaid.R;

import java.util.Vector;

public final class PlanFlipper {

    /**
     * Called after every page switch, including the forced first refresh from the init methods. It
     * passes no index, so a listener that needs the new page has to query it, for example through
     * getCurrentIndex.
     */
    public interface OnPageChangeListener {

        public void onPageChanged();

    }

    /**
     * When false, every page change is instant; when true, only user-driven, non-forced changes
     * get the flip animations built by createFlipAnimation.
     */
    private final boolean animateFlip;
    private final OnPageChangeListener pageListener;
    private ViewFlipper flipper;
    private int flipperId;
    /**
     * Number of tabs and flipper pages. Every array given to init or initWithIcons must have this
     * outer length, or they throw IllegalArgumentException.
     */
    private final int itemCount;
    private RelativeLayout[] itemLayouts;
    /**
     * Stays null unless initWithIcons runs; updatePage treats null here as the signal to highlight
     * by background colour instead of by icons.
     */
    private ImageView[][] itemIcons;
    private int[] activeColors;
    private int[][] activeIcons;
    private int[] inactiveColors;
    private int[][] inactiveIcons;

    /**
     * Taken from the first row of activeIcons, so every row of iconIds, activeIcons and
     * inactiveIcons must hold at least this many entries.
     */
    private int iconsPerItem;

    public PlanFlipper(final boolean animate, final OnPageChangeListener l, final int count) {
        animateFlip = animate;
        pageListener = l;
        itemCount = count;

        itemLayouts = new RelativeLayout[itemCount];
        itemIcons = null;
    }

    /**
     * Binds tabs by view id and highlights them with background resources. A tab id that finds no
     * view leaves a null slot, which later loops skip, so that tab gets no click handler and no
     * highlight. Ends with refreshPage(0), which forces page 0 and its highlight even if the
     * flipper already shows that page.
     */
    public final void init(final View panel, final int flipper, final int[] items, final int[] activeColorIds, final int[] inactiveColorIds) {
        if (items.length != itemCount || activeColorIds.length != itemCount || inactiveColorIds.length != itemCount) {
            throw new IllegalArgumentException();
        }

        flipperId = flipper;
        this.flipper = (ViewFlipper) panel.findViewById(flipperId);

        activeColors = new int[itemCount];
        inactiveColors = new int[itemCount];

        for (int i = 0; i < itemCount; i++) {
            itemLayouts[i] = (RelativeLayout) panel.findViewById(items[i]);

            if (itemLayouts[i] != null) {
                // The anonymous listener can only capture a final local, so the loop index is
                // copied first; each tab then calls showPage with its own position.
                final int index = i;
                itemLayouts[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        showPage(index);
                    }

                });
            }

            activeColors[i] = activeColorIds[i];
            inactiveColors[i] = inactiveColorIds[i];

        }

        refreshPage(0);
    }

    /**
     * Icon variant of init: the flipper id is fixed to the plans flipper instead of passed in, and
     * each tab holds iconsPerItem ImageViews whose images switch between active and inactive
     * resources. defaultPage is shown through a forced refresh.
     */
    public final void initWithIcons(final View panel, final int[] items, final int[][] iconIds, final int[][] activeIcons, final int[][] inactiveIcons,
            final int defaultPage) {
        if (items.length != itemCount || activeIcons.length != itemCount || inactiveIcons.length != itemCount) {
            throw new IllegalArgumentException();
        }

        // With an empty first row this is 0: the icon rows stay null and updatePage sets no
        // images, while itemIcons is non-null, so no background highlight is applied either.
        iconsPerItem = activeIcons[0].length;

        flipperId = R.id.flipper_plans;
        flipper = (ViewFlipper) panel.findViewById(flipperId);

        itemIcons = new ImageView[itemCount][];
        this.activeIcons = new int[itemCount][];
        this.inactiveIcons = new int[itemCount][];

        for (int i = 0; i < itemCount; i++) {
            itemLayouts[i] = (RelativeLayout) panel.findViewById(items[i]);

            if (itemLayouts[i] != null) {
                final int index = i;
                itemLayouts[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        showPage(index);
                    }

                });
            }

            if (iconsPerItem > 0) {
                itemIcons[i] = new ImageView[iconsPerItem];
                this.activeIcons[i] = new int[iconsPerItem];
                this.inactiveIcons[i] = new int[iconsPerItem];

                for (int j = 0; j < iconsPerItem; j++) {
                    itemIcons[i][j] = (ImageView) panel.findViewById(iconIds[i][j]);
                    this.activeIcons[i][j] = activeIcons[i][j];
                    this.inactiveIcons[i][j] = inactiveIcons[i][j];

                }
            }
        }

        refreshPage(defaultPage);
    }

    public final int getCurrentIndex() {
        return flipper.getDisplayedChild();
    }

    /**
     * Non-forced update: tapping the tab that is already shown does nothing at all.
     */
    public final void showPage(final int index) {
        updatePage(index, false);
    }

    /**
     * Hides the listed tabs and spreads the rest evenly by LinearLayout weight, so the tabs'
     * parent must be a LinearLayout. If the displayed page is hidden, page 0 is shown instead,
     * which relies on tab 0 staying visible.
     */
    public final void setHiddenItems(final Vector<Integer> items) {
        final int hidden = items.size();
        final int count = itemLayouts.length;

        // The visible items share the width equally. For example, 4 items with 1 hidden give each
        // remaining item a weight of 4/3. items should hold distinct indices, because duplicates
        // raise the hidden count and skew the weight.
        final float weight = (float) count / (count - hidden);

        for (int i = 0; i < count; i++) {
            if (items.contains(i)) {

                if (i == flipper.getDisplayedChild()) {
                    updatePage(0, false);
                }

                // Items whose view was not found are skipped, as in updatePage.
                if (itemLayouts[i] != null) {
                    itemLayouts[i].setVisibility(View.GONE);
                }
            }
            else if (itemLayouts[i] != null) {
                itemLayouts[i].setVisibility(View.VISIBLE);
                // Width 0 with a weight lets the parent divide space by weight alone; fresh params
                // replace earlier ones, so each call recomputes every visible tab.
                itemLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, weight));
            }
        }
    }

    private void refreshPage(final int index) {
        updatePage(index, true);
    }

    /**
     * Returns without effect when index is already shown, unless refresh is set. Otherwise it
     * repaints every found tab with only index active, then sets animations, switches the child
     * and notifies.
     */
    private void updatePage(final int index, final boolean refresh) {
        final int current = flipper.getDisplayedChild();

        if (refresh || current != index) {

            for (int i = 0; i < itemCount; i++) {
                if (itemLayouts[i] != null) {
                    if (itemIcons != null) {
                        for (int j = 0; j < iconsPerItem; j++) {
                            if (i == index) {
                                itemIcons[i][j].setImageResource(activeIcons[i][j]);
                            }
                            else {
                                itemIcons[i][j].setImageResource(inactiveIcons[i][j]);
                            }
                        }
                    }
                    else {
                        itemLayouts[i].setBackgroundResource(i == index ? activeColors[i] : inactiveColors[i]);
                    }
                }
            }

            // Forced refreshes and non-animated flippers clear both animations, so a flip set by
            // an earlier change is not replayed on the initial page.
            if (refresh || !animateFlip) {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            }
            else {
                // Moving to a higher index rotates the incoming page from 180 to 0 degrees and the
                // outgoing page from 0 to -180; moving lower mirrors the signs. Going from page 0
                // to page 1, for example, takes the first branch.
                if (current < index) {
                    flipper.setInAnimation(createFlipAnimation(180, 0, true));
                    flipper.setOutAnimation(createFlipAnimation(0, -180, false));
                }
                else {
                    flipper.setInAnimation(createFlipAnimation(-180, 0, true));
                    flipper.setOutAnimation(createFlipAnimation(0, 180, false));
                }
            }

            flipper.setDisplayedChild(index);
            if (this.pageListener != null) {
                this.pageListener.onPageChanged();
            }

            // Sits inside the change check, so the plans event fires only on a real change or a
            // forced refresh.
            if (flipperId == R.id.flipper_plans) {
                AppEvents.plansRefresh.emit();
            }
        }
    }

    private Animation createFlipAnimation(final float from, final float to, final boolean reverse) {
        // Pivots on the flipper's centre as measured now, so a 480 by 200 flipper pivots at (240,
        // 100); reverse goes to FlipAnimation unchanged, and each animation lasts 700 ms.
        final Animation animation = new FlipAnimation(from, to, flipper.getWidth() / 2.0f, flipper.getHeight() / 2.0f, reverse);
        animation.setDuration(700);

        return animation;
    }

}
