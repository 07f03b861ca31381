/*
 * Base screen for a links page: it inflates one layout holding a title, a body text, five images
 * and two buttons, and leaves both the content and the visit action to subclasses.
 * initContent(Bundle) finds all the views before it calls the abstract initContent(), so
 * subclasses can already use the fields. The buttons are wired only after that.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;

public abstract class Links extends BaseActivity {
  protected Button visitWebButton;
  protected Button cancelButton6;
  protected TextView titleView;
  protected TextView bodyView;
  protected ImageView[] images;


  @Override
  protected boolean initContent(Bundle savedInstanceState) {
    setContentView(R.layout.links);
    // There are exactly five slots, filled from img_1 to img_5.
    images = new ImageView[5];

    titleView = (TextView) findViewById(R.id.links_title);
    bodyView = (TextView) findViewById(R.id.links_text);

    images[0] = (ImageView) findViewById(R.id.img_1);
    images[1] = (ImageView) findViewById(R.id.img_2);
    images[2] = (ImageView) findViewById(R.id.img_3);
    images[3] = (ImageView) findViewById(R.id.img_4);
    images[4] = (ImageView) findViewById(R.id.img_5);

    visitWebButton = (Button) findViewById(R.id.btn_visit_web);
    cancelButton6 = (Button) findViewById(R.id.btn_cancel);

    initContent();

    setupButtons();
    return true;
  }


  protected void setupButtons() {
    visitWebButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onVisitWeb();
      }
    });

    cancelButton6.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCancel();
      }
    });
  }

  protected abstract void initContent();

  protected abstract void onVisitWeb();

  /**
   * By default cancel just closes the screen; subclasses may override it.
   */
  protected void onCancel() {
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

}
