// Stand-in for com.zhihu.matisse.SelectionCreator (Matisse, not served by any registry): collects the picker
// options and starts the system's image picker for a result.
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

public final class SelectionCreator {

    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private int themeId;
    private boolean countable;
    private int maxSelectable = 1;
    private int gridExpectedSize;
    private float thumbnailScale = 0.5f;
    private ImageEngine imageEngine;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    public SelectionCreator theme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        if (maxSelectable < 1) {
            throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        }
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        gridExpectedSize = size;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        if (scale <= 0f || scale > 1f) {
            throw new IllegalArgumentException("Thumbnail scale must be between (0.0, 1.0]");
        }
        thumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    /**
     * Opens the system picker for the chosen image types (several at once when more than one may be
     * selected); the activity gets the result under requestCode.
     */
    public void forResult(int requestCode) {
        // Real Matisse opens its own picker, which uses the theme, countable, grid size, thumbnail
        // scale and image engine; this stub opens the system picker instead and ignores them all,
        // so the image cap is applied only when obtainResult trims the result.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.size() == 1) {
            intent.setType(mimeTypes.iterator().next().mimeTypeName);
        } else {
            intent.setType("image/*");
            String[] names = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType type : mimeTypes) {
                names[i++] = type.mimeTypeName;
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, names);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        Matisse.maxSelectable = maxSelectable;
        matisse.getActivity().startActivityForResult(intent, requestCode);
    }
}
