/*
 * Shows a module that renders a 3D model in an OpenGL surface the user can turn by touch.
 * onViewCreated builds the scene, renderer and touch controller, then downloadObject fetches the
 * model resource. When the download reports a result, loadModel unpacks the archive, picks a model
 * file from it and passes it to Object3DBuilder, whose completion callback adds each built object
 * to the shared scene. The scene, renderer and touch controller are created only when a module is
 * present, so resetCamera checks for them before it touches the camera.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import games.explor.android.scene.controller.TouchController;
import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.services.Scene;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.ui.ModelSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Object3D;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.ZipUtils;

public class Object3DModuleFragment extends ModuleFragment<Object3DModule> implements View.OnClickListener {

    private static final String TAG = Object3DModuleFragment.class.getSimpleName();

    /**
     * Surface the renderer draws into; it also receives the touch events that drive the camera.
     */
    private ModelSurfaceView glView;

    private Scene scene;
    private ModelRenderer renderer;

    private CardView instructionCard;
    private TextView tvInstruction;
    private TextView tvCredits;

    private FloatingActionButton mFabReset;
    private FloatingActionButton mFabContinue;

    private TouchController touchHandler;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        Object3DModuleFragment fragment = new Object3DModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object3d_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        glView = view.findViewById(R.id.glview);

        instructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);

        tvCredits = view.findViewById(R.id.credits);

        mFabReset = view.findViewById(R.id.fab_reset);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabReset.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module the method stops here, after the buttons are wired, so scene, renderer
        // and touchHandler stay null.
        if (module == null)
            return;

        scene = new Scene(getContext(), glView);
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB", and each channel is
        // divided by 255 to give a 0..1 float: "#FF8000" gives red 1.0, green about 0.502, blue 0
        // and alpha 1.0. An unparsable string throws, and the catch keeps the scene's default
        // background.
        if (!Strings.isNullOrEmpty(module.backgroundColor)) {
            try {
                int bgColor = Color.parseColor(module.backgroundColor);
                float red = Color.red(bgColor) / 255.0f;
                float green = Color.green(bgColor) / 255.0f;
                float blue = Color.blue(bgColor) / 255.0f;
                float alpha = Color.alpha(bgColor) / 255.0f;
                scene.backgroundColor = new float[]{red, green, blue, alpha};
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing background color", e);
            }
        }

        // The renderer must exist before the touch controller, which is built with it.
        renderer = new ModelRenderer(scene);
        glView.setRenderer(renderer);

        touchHandler = new TouchController(glView, renderer);
        // Two-finger rotation is turned off, and the module's rotateX and rotateY flags decide
        // whether movement along X and Y is allowed.
        touchHandler.allow2FingersRotation(false);
        touchHandler.allowXTranslation(module.rotateX);
        touchHandler.allowYTranslation(module.rotateY);
        glView.setOnTouchListener((v, event) -> touchHandler.onTouchEvent(event));

        playMusic();

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        applyTheme();

        // Loading only starts once the views, theme and renderer are ready, because loadModel
        // writes to tvCredits and scene.
        if (module.object != null) {
            downloadObject(module.object);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabReset);
    }

    /**
     * Asks ResourceLoader for the best available copy of the resource and shows a not-found toast
     * if there is none. Otherwise it downloads that copy, and the callback handles three cases: an
     * error shows its message, a non-null result goes on to loadModel, and a null result with no
     * error shows the not-found toast.
     */
    private void downloadObject(final Object3D object) {
        Resource modelResource = DataProvider.getResource(object.model);
        String bestAvailable = ResourceLoader.getBestAvailableResource(getContext(), modelResource);
        if (bestAvailable == null) {
            Log.e(TAG, "Error loading model : resource not found");
            Toast.makeText(getContext(), "Error loading model : resource not found", Toast.LENGTH_LONG).show();
        } else {
            ResourceLoader.downloadFile(getContext(), bestAvailable)
                    .setCallback((e, result) -> {
                        if (e != null) {
                            Log.e(TAG, "Error downloading model", e);
                            Toast.makeText(getContext(), "Error loading model : " + e.getMessage(), Toast.LENGTH_LONG).show();
                        } else if (result != null) {
                            loadModel(object);
                        } else {
                            Log.e(TAG, "Error loading model : resource not found");
                            Toast.makeText(getContext(), "Error loading model : resource not found", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Resolves the downloaded archive again, extracts it and looks for a loadable model file. Any
     * exception in that phase is logged and toasted, and file stays null, so no model is built.
     */
    public void loadModel(final Object3D object) {

        URI file = null;
        try {
            // Extract the model archive into a folder named after the resource
            File resourceFile = ResourceLoader.getBestAvailableResourceFile(getContext(), DataProvider.getResource(object.model));
            String resourceName = resourceFile.getName();
            // Drops the extension to name the extraction folder, so "chair.zip" gives "chair". A
            // name with no dot makes lastIndexOf return -1, and substring then throws into the
            // catch below.
            resourceName = resourceName.substring(0, resourceName.lastIndexOf('.'));
            File folder = new File(ResourceLoader.getResourceFolder(getContext()), resourceName);
            // Extraction goes into a ".tmp" sibling that is renamed only after unzip returns, so
            // an extraction that throws never leaves a folder under the final name.
            if (!folder.exists()) {
                File tmpFolder = new File(ResourceLoader.getResourceFolder(getContext()), resourceName + ".tmp");
                ZipUtils.unzip(resourceFile, tmpFolder);
                tmpFolder.renameTo(folder);
            }
            ZipUtils.unzip(new FileInputStream(resourceFile), folder);

            File[] files = folder.listFiles();
            for (File f : files) {
                // Matches the extension case-insensitively and keeps the first matching file in
                // the listing. If nothing matches, file stays null and the model is silently not
                // loaded.
                if (f.getName().toLowerCase().endsWith(".obj") ||
                        f.getName().toLowerCase().endsWith(".stl") ||
                        f.getName().toLowerCase().endsWith(".dae")) {
                    file = f.toURI();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading model", e);
            Toast.makeText(getContext(), "Error loading model: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Credits are shown or hidden only when a model file was found.
        if (file != null) {

            if (!Strings.isNullOrEmpty(object.credits)) {
                tvCredits.setText(object.credits);
                tvCredits.setVisibility(View.VISIBLE);
            } else {
                tvCredits.setVisibility(View.GONE);
            }

            Object3DBuilder.loadV6AsyncParallel(file, "object", new Object3DBuilder.Callback() {
                @Override
                public void onBuildProgress(int buffersLoaded) {
                }

                @Override
                public void onBuildComplete(List<Object3DData> modelData) {
                    // Each built object gets its texture loaded and is placed at the module's
                    // position, or the origin if none is given. The scale is multiplied by 5, so a
                    // scale of 0.5 becomes 2.5, and rotation is applied only when one is set.
                    for (Object3DData data : modelData) {
                        data.loadTexture();
                        float[] position = {0, 0, 0};
                        if (object.position != null)
                            position = new float[]{object.position.x, object.position.y, object.position.z};
                        data.centerAndScale(object.scale * 5.0f, position);
                        if (object.rotation != null)
                            data.setRotation(new float[]{object.rotation.x, object.rotation.y, object.rotation.z});
                        scene.addObject(data);
                    }
                }

                @Override
                public void onLoadComplete(List<Object3DData> modelData) {
                }

                @Override
                public void onLoadError(Exception e) {
                    Log.e(TAG, "Error loading model", e);
                    Toast.makeText(getContext(), "Error loading model: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_reset) {
            resetCamera();
        } else if (v.getId() == R.id.fab_continue) {
            // Drops every pending handler callback before moving on, so nothing posted earlier
            // runs after the switch.
            handler.removeCallbacksAndMessages(null);
            loadNextModule();
        }
    }

    /**
     * Puts the camera back at (0, 0, 6) facing negative z with y as up. Any running camera
     * animation is stopped first. setChanged and requestRender make the new pose get drawn.
     */
    private void resetCamera() {
        if (glView == null || renderer == null)
            return;
        Camera camera = renderer.getCamera();
        camera.cancelAnimation();
        camera.xPos = 0.0f;
        camera.yPos = 0.0f;
        camera.zPos = 6.0f;
        camera.xView = 0.0f;
        camera.yView = 0.0f;
        camera.zView = -1.0f;
        camera.xUp = 0.0f;
        camera.yUp = 1.0f;
        camera.zUp = 0.0f;
        camera.setChanged(true);
        glView.requestRender();
    }
}
