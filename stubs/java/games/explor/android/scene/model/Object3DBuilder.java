/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): loads a model file. It
 * reads the vertices ("v") and faces ("f") of a Wavefront .obj file; other formats hold no such
 * lines and end in onLoadError.
 */
package games.explor.android.scene.model;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Object3DBuilder {

    /** Progress is reported each time this many more vertices and faces have been read. */
    private static final int PROGRESS_STEP = 1000;

    /** Called on the main thread. */
    public interface Callback {
        void onBuildProgress(int buffersLoaded);

        void onBuildComplete(List<Object3DData> datas);

        void onLoadComplete(List<Object3DData> datas);

        void onLoadError(Exception e);
    }

    /**
     * Reads the file on a background thread, then delivers onBuildComplete and onLoadComplete with
     * the one model read, or onLoadError.
     */
    public static void loadV6AsyncParallel(final URI file, final String name, final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Object3DData> datas = Collections.singletonList(readObj(new File(file), name, callback, handler));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBuildComplete(datas);
                            callback.onLoadComplete(datas);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoadError(e);
                        }
                    });
                }
            }
        }, "Object3DBuilder").start();
    }

    private static Object3DData readObj(File file, String name, final Callback callback, Handler handler) throws IOException {
        List<float[]> vertices = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if(parts[0].equals("v")) {
                    vertices.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                } else if(parts[0].equals("f")) {
                    // Each corner is "v", "v/vt", "v//vn" or "v/vt/vn"; indices start at 1 and a
                    // negative one counts back from the last vertex read.
                    int[] face = new int[parts.length - 1];
                    for(int i = 1; i < parts.length; i++) {
                        int index = Integer.parseInt(parts[i].split("/")[0]);
                        face[i - 1] = index > 0 ? index - 1 : vertices.size() + index;
                    }
                    faces.add(face);
                } else {
                    continue;
                }
                final int loaded = vertices.size() + faces.size();
                if(loaded % PROGRESS_STEP == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBuildProgress(loaded);
                        }
                    });
                }
            }
        }
        if(vertices.isEmpty())
            throw new IOException("No vertex in " + file.getName());
        return new Object3DData(name, vertices, faces);
    }
}
