/*
 * Opens a dialog whose web view loads one article page, built from the locality's server URL and
 * the article id passed in the intent.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.DialogActivity;

/**
 * Shows an article of the locality's web site, such as the terms of a purchase.
 */
public class QuavaniaArticleWebPageDialogActivity extends DialogActivity {

	private static final String KEY_ARTICLE_ID = "articleId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quavania_article_web_page);
		getCloseButton().setVisibility(View.VISIBLE);
		WebView webView = findViewById(R.id.article_web_view);
		// With article id 12, the page is the server URL followed by /article/12; without the
		// extra the id is 0.
		webView.loadUrl(QuavaniaPurchase.get().getLocality().getServerUrl() + "/article/" + getIntent().getIntExtra(KEY_ARTICLE_ID, 0));
	}

	public static void start(android.app.Activity activity, int articleId) {
		Intent intent = new Intent(activity, QuavaniaArticleWebPageDialogActivity.class);
		intent.putExtra(KEY_ARTICLE_ID, articleId);
		// Started without a result request, since the dialog only shows the page.
		activity.startActivity(intent);
	}
}
