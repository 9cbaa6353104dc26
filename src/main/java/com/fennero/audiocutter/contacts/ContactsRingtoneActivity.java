/*
 * Lists device contacts with their ringtones and sets a contact's custom ringtone, in one of two
 * modes passed as intent extras. In choose mode, the ringtone URI passed in is written to
 * whichever contact is tapped. In default mode, a tap stores that contact's URI in contactUri and
 * opens SelectAudioActivity. The returned audio URI is then written to that contact in
 * onActivityResult. The view model's cursor loader feeds the adapter through LiveData, and search
 * edits and onResume both trigger reloads. contactUri therefore holds a ringtone URI or a contact
 * URI, depending on the mode and stage.
 */
package com.fennero.audiocutter.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.R;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;
import com.google.android.material.snackbar.Snackbar;

public class ContactsRingtoneActivity extends AppCompatActivity {

    /**
     * The same keys are used for intent extras and saved state, so restoreState can read either
     * bundle.
     */
    private static final String CHOOSE_MODE_KEY = "choose_mode";
    private static final String CONTACT_URI_KEY = "contact_uri";

    ContactsRingtoneViewModel viewModel;
    ContactsRingtoneAdapter adapter;
    View parentLayout;

    boolean chooseMode = false;
    private Uri contactUri;


    /**
     * The URI given here becomes contactUri, which applyRingtoneToContact writes as the ringtone
     * of each tapped contact.
     */
    public static Intent createChooseModeIntent(Context context, Uri contactRingtoneUri) {
        Intent intent = new Intent(context, ContactsRingtoneActivity.class);
        intent.putExtra(CHOOSE_MODE_KEY, true);
        intent.putExtra(CONTACT_URI_KEY, contactRingtoneUri);
        return intent;
    }

    /**
     * No URI is passed, so contactUri stays null until a row tap sets it to a contact.
     */
    public static Intent createDefaultModeIntent(Context context) {
        Intent intent = new Intent(context, ContactsRingtoneActivity.class);
        intent.putExtra(CHOOSE_MODE_KEY, false);
        return intent;
    }

    private void onNavigateUp(View view) {
        finish();
    }

    /**
     * the special choose mode, onClick on ringtone:
     * set ringtone to Contact
     */
    public void applyRingtoneToContact() {
        // The contact is the adapter's shared cursor's row, which handleRowClick positions on the
        // tapped row before calling here.
        applyRingtoneToContact(adapter.getCursor());
    }

    /**
     * Writes contactUri as the ringtone of the contact on the cursor's current row.
     */
    void applyRingtoneToContact(final Cursor cursor) {
        // With no URI, for example in default mode before any pick, nothing is written and no
        // message is shown.
        if (contactUri == null) {
            return;
        }
        try {
            // Reads the cursor's current row, so the caller must position the cursor first.
            final String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

            Uri contactRowUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
            ContentValues values = new ContentValues();
            values.put("custom_ringtone", contactUri.toString());
            final int updated = getContentResolver().update(contactRowUri, values, null, null);
            // Zero rows changed counts as a failure.
            if (updated > 0) {
                final String message = getResources().getText(R.string.success_contact_ringtone) + " " + displayName;
                Snackbar.make(parentLayout, message, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(parentLayout, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
            }
            // Reloads after both success and a zero-row update, so the list shows the provider's
            // current ringtones.
            viewModel.getCursorData().reload(true);
        } catch (Throwable t) {
            // Catches any failure, such as a missing column from getColumnIndexOrThrow or a
            // provider exception, and reports it as a failed operation.
            Snackbar.make(parentLayout, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * default mode, onClick on ringtone:
     * select audio file, on return apply to contact
     */
    public void pickRingtoneForContact() {
        try {
            Cursor cursor = adapter.getCursor();
            final String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            final String contactRingtone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE));
            // Overwrites any earlier contactUri with the tapped contact's row URI;
            // onActivityResult reads it back.
            contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);

            if (contactRingtone != null) {
                Uri.parse(contactRingtone);
            } else {
                Uri default_ringtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            }

            // Pick the audio for the ringtone
            Intent intent = new Intent(this, SelectAudioActivity.class);
            intent.putExtra("choose_mode", SelectAudioActivity.MODE_NOTIFICATION);
            // Request code 10 is not checked on return; onActivityResult filters on the result
            // code only.
            startActivityForResult(intent, 10);
        } catch (Throwable t) {
            // Every failure in this block is reported as a permission problem.
            Toast.makeText(ContactsRingtoneActivity.this, R.string.operation_failed_no_permission, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A null bundle closes the activity. On first launch, the bundle is the intent's extras, so an
     * intent with no extras ends here.
     */
    void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            finish();
            return;
        }
        chooseMode = savedInstanceState.getBoolean(CHOOSE_MODE_KEY, false);
        contactUri = savedInstanceState.getParcelable(CONTACT_URI_KEY);
    }

    void saveState(final Bundle outState) {
        outState.putBoolean(CHOOSE_MODE_KEY, chooseMode);
        // When contactUri is null it is not saved, and getParcelable returns null for it on
        // restore.
        if (contactUri != null) {
            outState.putParcelable(CONTACT_URI_KEY, contactUri);
        }
    }

    /**
     * Acts only when resultCode is 10 and a non-null "choosen_audio_uri" extra is present;
     * requestCode is not checked. The picked URI is written to the contact that was tapped (held
     * in contactUri until then), and then replaces contactUri.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (result == SelectAudioActivity.RESULT_NOTIFICATION) {
            try {
                String choosenUriStr = null;

                Uri uri = null;
                if (null != data) {  // Safety check, in case no data is returned
                    choosenUriStr = data.getStringExtra("choosen_audio_uri");
                    if (choosenUriStr != null) {
                        uri = Uri.parse(choosenUriStr);
                    }

                    if (uri != null) {
                        // The list's cursor may be on another row by now, or not loaded yet.
                        try (Cursor contact = getContentResolver().query(contactUri, null, null, null, null)) {
                            // If the contact has no row, moveToFirst returns false, the column
                            // reads in applyRingtoneToContact throw, and that method's own catch
                            // shows the failure message.
                            contact.moveToFirst();
                            // Must come before the call, because applyRingtoneToContact writes
                            // contactUri as the ringtone value; afterwards it no longer names the
                            // contact.
                            contactUri = uri;
                            applyRingtoneToContact(contact);
                        }
                    }
                }
            } catch (Exception e) {
                Snackbar.make(parentLayout, R.string.operation_failed, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wires up the layout, mode, toolbar, list, search box and data observation. Mode and
     * contactUri must be restored before the title and adapter use chooseMode.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_ringtone);
        parentLayout = findViewById(R.id.parent_layout);

        Intent intent = getIntent();
        // On first start, state comes from the intent. After recreation it comes from the saved
        // bundle, which keeps a contact URI set by an earlier tap.
        if (savedInstanceState == null) {
            restoreState(intent.getExtras());
        } else {
            restoreState(savedInstanceState);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));

        if (!chooseMode) {
            toolbar.setTitle(R.string.contacts_title);
        } else {
            toolbar.setTitle(R.string.context_menu_contact);
        }

        // Set the list adapters
        final RecyclerView recyclerView = findViewById(R.id.audio_list);

        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.audio_list_divider));
        recyclerView.addItemDecoration(itemDecoration);

        // Uses the activity-scoped provider, so the same view model and its loader survive
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(ContactsRingtoneViewModel.class);

        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (null != viewModel && null != editable) {
                    // Every edit, including clearing the box, replaces the query and reloads.
                    viewModel.getCursorData().setSearchQuery(editable.toString());
                }
            }
        });

        // Observe cursor data
        viewModel.getCursorData().observe(this, new Observer<Cursor>() {
            @Override
            public void onChanged(final Cursor cursor) {
                // Update the cached copy of the data in the adapter.
                if (adapter == null) {
                    // The first emission builds the adapter; later emissions only swap its cursor.
                    // chooseMode is fixed into the adapter at creation.
                    adapter = new ContactsRingtoneAdapter(ContactsRingtoneActivity.this, cursor, ContactsRingtoneActivity.this, chooseMode);
                } else {
                    adapter.changeCursor(cursor);
                }
                recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            try {
                // Detaches the cursor from the adapter; any error during teardown is ignored.
                adapter.swapCursor(null);
            } catch (Throwable tt) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always reload the [temp] cursor data as activity returns
        viewModel.getCursorData().reload(true);
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }
}
