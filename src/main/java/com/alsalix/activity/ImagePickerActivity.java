package com.alsalix.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.a.a_2;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsalix.listener.PositionListener;
import com.alsalix.listener.SelectionListener;
import com.alsalix.model.Photo;
import com.alsalix.view.GridSpacingDecoration;
import com.galvinor.employee.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the device's images, by folder in folder mode, and returns the picked ones under
 * "selectedImages": single mode (1) returns the first tapped image at once, multiple mode (2)
 * toggles up to the limit and returns them through the done item.
 */
public class ImagePickerActivity extends AppCompatActivity implements PositionListener, SelectionListener {
    private int mode;
    private int limit;
    private boolean folderMode;
    private String folderTitle;
    private String imageTitle;
    private ArrayList<Photo> selectedImages;
    private ArrayList<Photo> allImages;
    private ArrayList<a_2.ImageFolder> folders;
    /**
     * The images in the grid; null while the folders are listed.
     */
    private ArrayList<Photo> shownImages;
    private GridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepickeractivity);

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 2);
        limit = intent.getIntExtra("limit", 99);
        folderMode = intent.getBooleanExtra("folderMode", false);
        folderTitle = intent.getStringExtra("folderTitle");
        imageTitle = intent.getStringExtra("imageTitle");
        selectedImages = intent.getParcelableArrayListExtra("selectedImages");
        if (selectedImages == null) selectedImages = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadImages();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, (int) (2 * getResources().getDisplayMetrics().density), false));
        adapter = new GridAdapter();
        recyclerView.setAdapter(adapter);

        if (folderMode) showFolders();
        else showImages(allImages);
    }

    /**
     * Reads every image of the external MediaStore, newest first, and groups them by the folder
     * that holds the file.
     */
    private void loadImages() {
        allImages = new ArrayList<>();
        LinkedHashMap<String, a_2.ImageFolder> folderMap = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) continue;
                Photo photo = new Photo(cursor.getLong(2), cursor.getString(1), path, false);
                allImages.add(photo);
                String folderName = new File(path).getParentFile().getName();
                a_2.ImageFolder folder = folderMap.get(folderName);
                if (folder == null) {
                    folder = new a_2.ImageFolder(folderName);
                    folderMap.put(folderName, folder);
                }
                folder.getImages().add(photo);
            }
            cursor.close();
        }
        folders = new ArrayList<>(folderMap.values());
    }

    private void showFolders() {
        shownImages = null;
        getSupportActionBar().setTitle(folderTitle);
        adapter.notifyDataSetChanged();
    }

    private void showImages(ArrayList<Photo> images) {
        shownImages = images;
        getSupportActionBar().setTitle(imageTitle);
        adapter.notifyDataSetChanged();
    }

    /**
     * Position of a photo in selectedImages, matched by path; -1 when it is not selected.
     */
    private int indexOfSelected(Photo photo) {
        for (int i = 0; i < selectedImages.size(); i++) {
            if (selectedImages.get(i).getPath().equals(photo.getPath())) return i;
        }
        return -1;
    }

    /**
     * A folder was tapped: its images are shown.
     */
    @Override
    public void onSelected(a_2.ImageFolder item) {
        showImages(item.getImages());
    }

    /**
     * An image was tapped.
     */
    @Override
    public void onPositionChanged(int position) {
        Photo photo = shownImages.get(position);
        if (mode == 1) {
            selectedImages.clear();
            selectedImages.add(photo);
            returnResult();
            return;
        }
        int index = indexOfSelected(photo);
        if (index >= 0) {
            selectedImages.remove(index);
        } else if (selectedImages.size() < limit) {
            selectedImages.add(photo);
        }
        adapter.notifyItemChanged(position);
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("selectedImages", selectedImages);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mode == 2) getMenuInflater().inflate(R.menu.menu_imagepicker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_selesai) {
            returnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // From a folder's images back goes to the folder list; otherwise the picker closes
        // without a result.
        if (folderMode && shownImages != null) showFolders();
        else super.onBackPressed();
    }

    final class GridAdapter extends RecyclerView.Adapter<GridAdapter.Cell> {
        private int size = getResources().getDisplayMetrics().widthPixels / 3;

        @Override
        public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Cell(LayoutInflater.from(parent.getContext()).inflate(R.layout.imagepickeractivity_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Cell cell, int position) {
            Photo photo;
            if (shownImages == null) {
                a_2.ImageFolder folder = folders.get(position);
                photo = folder.getImages().get(0);
                cell.nama.setText(folder.getName());
                cell.nama.setVisibility(View.VISIBLE);
                cell.terpilih.setVisibility(View.GONE);
            } else {
                photo = shownImages.get(position);
                cell.nama.setVisibility(View.GONE);
                cell.terpilih.setVisibility(indexOfSelected(photo) >= 0 ? View.VISIBLE : View.GONE);
            }
            Picasso.with(ImagePickerActivity.this).load(new File(photo.getPath())).resize(size, size).centerCrop().into(cell.gambar);
        }

        @Override
        public int getItemCount() {
            return shownImages == null ? folders.size() : shownImages.size();
        }

        final class Cell extends RecyclerView.ViewHolder {
            ImageView gambar;
            View terpilih;
            TextView nama;

            Cell(View view) {
                super(view);
                gambar = view.findViewById(R.id.gambar);
                terpilih = view.findViewById(R.id.terpilih);
                nama = view.findViewById(R.id.nama);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        if (shownImages == null) onSelected(folders.get(position));
                        else onPositionChanged(position);
                    }
                });
            }
        }
    }
}
