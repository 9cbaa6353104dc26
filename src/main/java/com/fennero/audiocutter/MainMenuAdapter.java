package com.fennero.audiocutter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvelor.common.commonutils.CommonUtilities;

/**
 * Rows of the main screen: one for each thing MainActivity offers through its public request
 * methods, in the order of ITEMS, and a last rate row while AudioPrefs.shouldShowReviewPrompt says
 * so.
 */
public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

  private static final int[] ITEMS = {
    R.string.main_menu_cut, R.string.main_menu_record, R.string.main_menu_contacts,
    R.string.main_menu_library
  };

  private final MainActivity activity;
  private boolean rateItem;

  public MainMenuAdapter(MainActivity activity) {
    this.activity = activity;
    rateItem = AudioPrefs.shouldShowReviewPrompt(activity);
  }

  public boolean hasRateItem() {
    return rateItem;
  }

  @Override
  public int getItemCount() {
    return ITEMS.length + (rateItem ? 1 : 0);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    holder.title.setText(position < ITEMS.length ? ITEMS[position] : R.string.main_menu_rate);
    holder.itemView.setOnClickListener(v -> onItemClick(position));
  }

  private void onItemClick(int position) {
    switch (position) {
      case 0:
        activity.requestStoragePermissions();
        break;
      case 1:
        activity.requestRecordPermissions();
        break;
      case 2:
        activity.requestContactsPermissions();
        break;
      case 3:
        activity.requestAudioPermissions();
        break;
      default:
        rateApp();
        break;
    }
  }

  /**
   * Opens the store page and records the rating, so the review prompt and its row stop showing.
   */
  private void rateApp() {
    CommonUtilities.rateApp(activity);
    AudioPrefs.setPromptReview(activity, false);
    AudioPrefs.setLastPromptReviewTime(activity, System.currentTimeMillis());
    AudioPrefs.setRateCount(activity, AudioPrefs.getRateCount(activity) + 1);
    rateItem = false;
    notifyItemRemoved(ITEMS.length);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView;
    }
  }
}
