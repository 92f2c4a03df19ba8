package com.norrino.imagepicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Grid of image URIs for the selected-only picker. The list is used as passed and must not change
 * without notifying the adapter.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    private final List<Uri> uris;
    private final OnPhotoSelectedListener listener;

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(Uri uri);
    }

    public PhotoAdapter(List<Uri> uris, OnPhotoSelectedListener listener) {
        this.uris = uris;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // One third of the parent width matches the three columns of the GridLayoutManager and
        // gives square tiles.
        int size = parent.getMeasuredWidth() / 3;
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PhotoViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        Uri uri = this.uris.get(position);

        try {
            ContentResolver contentResolver = holder.imageView.getContext().getContentResolver();
            // Decodes the full image on the UI thread at each bind. If decoding fails, the tile is
            // cleared rather than keeping the bitmap a recycled view held.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
            holder.imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            holder.imageView.setImageBitmap(null);
        }

        // Bound per position, so each tile reports its own URI; with a null listener, taps do
        // nothing.
        holder.imageView.setOnClickListener((v) -> {
            if (this.listener != null) {
                this.listener.onPhotoSelected(uri);
            }

        });
    }

    @Override
    public int getItemCount() {
        return this.uris.size();
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public PhotoViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
