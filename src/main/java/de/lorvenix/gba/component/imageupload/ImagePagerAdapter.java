/*
 * Supplies a RecyclerView with one image page per ImageItem in the list given to the constructor.
 * Each row inflates the slider item layout, and binding passes the item at that position to its
 * holder. The holder loads the item's local file into the view with Glide. The list reference is
 * kept as passed, so its current size is the page count.
 */
package de.lorvenix.gba.component.imageupload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.lorvenix.R;

import java.util.List;

public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.SliderViewHolder> {
    private List<ImageItem> imageItems;

    public ImagePagerAdapter(List<ImageItem> imageItems) {
        this.imageItems = imageItems;
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves attaching the row view to the RecyclerView,
        // which requires it.
        return new SliderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_image_upload_slider_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SliderViewHolder holder, int position) {
        holder.setImage(imageItems.get(position));
    }

    @Override
    public int getItemCount() {
        return imageItems.size();
    }

    class SliderViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }

        /**
         * Items without a local file show the placeholder drawable, so a recycled view never keeps
         * the previous page's image.
         */
        void setImage(ImageItem imageItem) {
            if (imageItem.getLocalImageFile() == null) {
                Glide.with(imageView.getContext()).load(R.drawable.placeholder3).into(imageView);
            } else {
                Glide.with(imageView.getContext()).load(imageItem.getLocalImageFile()).into(imageView);
            }
        }
    }
}
