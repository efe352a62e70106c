/*
 * Shows a gallery module's pictures as a swipeable pager with a dot indicator and three floating
 * buttons: previous, next and continue. Once the view exists, the fragment wires up the pager,
 * adapter and buttons. If a module is set, it then copies the module's picture list, drops null
 * entries, sorts it by order, hands it to the adapter and refreshes the pager. Previous and next
 * wrap around at the ends, while continue calls loadNextModule. The adapter inflates one page per
 * picture, loading the image through the data provider and showing caption and credits only when
 * they are non-empty.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;

public class GalleryModuleFragment extends ModuleFragment<GalleryModule> implements View.OnClickListener {
    private ArrayList<Picture> mPictures;
    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;

    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabContinue;

    private PicturePagerAdapter mAdapter;

    /**
     * The ids travel only through the argument bundle, under the keys "scenario" and "module", so
     * they survive the fragment being re-created.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        GalleryModuleFragment fragment = new GalleryModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);

        return fragment;
    }
    @Override
    protected void setOrientation() {
        // Lets the sensor rotate the screen into any orientation while the gallery is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_module, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = view.findViewById(R.id.viewpager);
        mViewPagerIndicator = view.findViewById(R.id.viewpager_indicator);
        mFabPrevious = view.findViewById(R.id.fab_previous);
        mFabNext = view.findViewById(R.id.fab_next);
        mFabContinue = view.findViewById(R.id.fab_continue);

        // The adapter starts on an empty list so the pager is valid even when module is null and
        // the method returns early below.
        mPictures = new ArrayList<>();
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);
        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        if (module == null) {
            return;
        }

        playMusic();

        if (module.pictures != null) {
            // ArrayList.clone is a shallow copy, so the null removal and sorting below don't
            // change the module's own list.
            mPictures = (ArrayList<Picture>) module.pictures.clone();
        }

        // Removes every null entry, since the comparator below dereferences both pictures.
        mPictures.removeAll(Collections.singleton(null));
        // Sorts ascending by order, e.g. orders 3 and 1 compare as 3 - 1 = 2, so the picture with
        // order 1 comes first.
        Collections.sort( mPictures, new Comparator<Picture>() {
            public int compare( Picture pictureLeft, Picture pictureRight ) {
                return pictureLeft.order - pictureRight.order;
            }
        } );
        // The adapter still points at the empty list created above, so it must be repointed before
        // notifyDataSetChanged or the pager shows nothing.
        mAdapter.mPictures = mPictures;
        // With zero or one picture, the indicator and previous/next buttons keep whatever
        // visibility the layout gives them.
        if (mPictures.size() > 1) {
            mViewPagerIndicator.setVisibility(View.VISIBLE);
            mFabPrevious.show();
            mFabNext.show();
        }
        mAdapter.notifyDataSetChanged();
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabPrevious);
        Theme.getInstance().applyPrimary(mFabNext);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_previous) {
            loadPreviousPicture();
        } else if (view.getId() == R.id.fab_next) {
            loadNextPicture();
        } else if (view.getId() == R.id.fab_continue) {
            loadNextModule();
        }
    }

    /**
     * Wraps from the first page to the last, e.g. with 4 pictures, previous on page 0 moves to
     * page 3.
     */
    private void loadPreviousPicture() {
        if (mAdapter == null || mViewPager == null) {
            return;
        }
        int currentPosition = mViewPager.getCurrentItem();
        if (currentPosition > 0) {
            mViewPager.setCurrentItem(currentPosition - 1);
        } else {
            mViewPager.setCurrentItem(mAdapter.getCount() - 1);
        }
    }

    /**
     * Wraps from the last page to the first, e.g. with 4 pictures, next on page 3 moves to page 0.
     */
    private void loadNextPicture() {
        if (mAdapter == null || mViewPager == null) {
            return;
        }
        int currentPosition = mViewPager.getCurrentItem();
        if (currentPosition < mAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(currentPosition + 1);
        } else {
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * mPictures is public so the fragment can swap in the sorted list after construction.
     */
    public static class PicturePagerAdapter extends PagerAdapter {
        public List<Picture> mPictures;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        public PicturePagerAdapter(Context context, ArrayList<Picture> pictures) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, because instantiateItem returns that view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mLayoutInflater.inflate(R.layout.pager_gallery_picture_item, container, false);
            Picture picture = mPictures.get(position);

            TextView caption = view.findViewById(R.id.caption);
            TextView credits = view.findViewById(R.id.credits);
            ImageView imageView = view.findViewById(R.id.picture);
            Resource pictureResource = DataProvider.getResource(picture.file);
            // When no resource matches the picture's file, the image view keeps its layout
            // content.
            if (pictureResource != null) {
                ResourceLoader.loadPictureResource(mContext, pictureResource, imageView);
            }

            // Caption and credits stay at their layout visibility when null or empty. A shown
            // caption also gets the theme's translucent primary background.
            if (!Strings.isNullOrEmpty(picture.caption)) {
                caption.setText(picture.caption);
                caption.setVisibility(View.VISIBLE);
                caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
            }
            if (!Strings.isNullOrEmpty(picture.credits)) {
                credits.setText(picture.credits);
                credits.setVisibility(View.VISIBLE);
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as the key object.
            container.removeView((View) object);
        }
    }
}
