/*
 * Shows the category name from the "category" extra and three product rows. Tapping a row opens
 * ProductActivity with that row's title as the "product" extra. Titles are "Product N/" plus the
 * category; for example, opening from MainActivity's first row gives "Product 1/Category 1".
 */
package com.dallero.deeplink.sdk.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class CategoryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // Without the extra this is null, and the titles then read "Product 1/null".
        final String category = getIntent().getStringExtra("category");

        ((TextView)findViewById(R.id.category_name)).setText(category);

        bindClick(R.id.product_1, "Product 1/" + category);
        bindClick(R.id.product_2, "Product 2/" + category);
        bindClick(R.id.product_3, "Product 3/" + category);
    }

    /**
     * title is final so the click listener can capture it.
     */
    private void bindClick(int resId, final String title) {
        TextView textView = findViewById(resId);
        textView.setText(title);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(title);
            }
        });
    }

    private void openDetail(String title) {
        startActivity(new Intent(this,ProductActivity.class).putExtra("product",title));
    }
}
