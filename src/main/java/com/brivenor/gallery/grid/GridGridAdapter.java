/*
 * Supplies the cells of a gallery GridView. Each cell shows a file name caption and an image whose
 * height equals the column width, and the image is loaded asynchronously through the base class.
 * getView reuses recycled cells through a holder stored as the view's tag, then colours the
 * caption yellow for selected items and white otherwise. The two selection-look methods read that
 * tag, so they work only on views that getView has already tagged.
 */
package com.brivenor.gallery.grid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.FileCache;
import com.brivenor.R;
import com.brivenor.gallery.GalleryItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Grid
 */
public class GridGridAdapter extends AbstractGridAdapter
{

    /**
     * Caption colour for selected items, resolved once from resources in the constructor.
     */
    private int yellow;

    /**
     * Caption colour for items that are not selected.
     */
    private int white;



    /**
     * Applies the inherited column count to the grid and caches both caption colours, so getView
     * does not look them up for each cell.
     */
    public GridGridAdapter(Activity context, File currentDirectory, GridView gridView, List<GalleryItem> items, FileCache fileCache, ExecutorService executorService, int thumbSizeDp)
    {
        super(context, gridView, fileCache, executorService, thumbSizeDp);

        gridView.setNumColumns(numColumns);



        yellow = context.getResources().getColor(R.color.yellow);
        white = context.getResources().getColor(R.color.white);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        GridViewAdapter holder;

        // Only a fresh view is inflated and given a holder; a recycled convertView already carries
        // its holder in its tag.
        if(convertView==null)
        {
            /********** Inflate gallery_grid_item.xml file for each row ************/

            LayoutInflater inflater = activity.getLayoutInflater();
            vi = inflater.inflate(R.layout.gallery_grid_item, null);


            holder = new GridViewAdapter();
            holder.captionTextView = (TextView)vi.findViewById(R.id.caption);
            holder.imageView = (ImageView)vi.findViewById(R.id.image);

            // view height = column width ==================
            holder.imageView.getLayoutParams().height = columnWidth;
            // =============================================

            vi.setTag(holder);
        }
        else
            holder=(GridViewAdapter)vi.getTag();


        GalleryItem currentFile = items.get(position);
        // The holder records which item the cell now shows, because a recycled cell may have shown
        // a different item before.
        holder.galleryItem = currentFile;

        // Both branches are needed because a recycled view keeps the caption colour of the item it
        // showed before; the tag is already set here, which both methods require.
        if(currentFile.selected)
            makeItemLookSelected(vi, currentFile);
        else
            makeItemLookNotSelected(vi, currentFile);


        holder.captionTextView.setText(currentFile.file.getName());


        // load image

        asyncImageLoad(vi, holder.imageView, currentFile, position);

        return vi;
    }



    @Override
    public void makeItemLookSelected(View view, GalleryItem fileItem)
    {

        GridViewAdapter viewAdapter = (GridViewAdapter)view.getTag();
        viewAdapter.captionTextView.setTextColor(yellow);
    }

    @Override
    public void makeItemLookNotSelected(View view, GalleryItem fileItem)
    {

        GridViewAdapter viewAdapter = (GridViewAdapter)view.getTag();
        viewAdapter.captionTextView.setTextColor(white);
    }

    public static class GridViewAdapter extends ViewAdapter
    {

    }

}
