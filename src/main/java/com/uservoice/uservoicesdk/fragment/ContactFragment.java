/*
 * Shows a feedback form and sends it to the server as a support ticket through TicketService. When
 * the client configuration arrives, onClientConfigLoaded builds one row per custom field and makes
 * the attach menu item appear. A picked image passes a storage-permission check, the system picker
 * and onActivityResult, which keeps mAttachmentPic, mPathRecord, mPictureNumber and mAttTotalSize
 * in step and draws a thumbnail for it. doSubmit validates the email, the body and the required
 * custom fields, base64-encodes any log and pictures, and calls createTicket; network errors are
 * shown by the ErrorHandler built in init. The path list, picture count and byte total are saved
 * with the instance state, and handleScreenRotation replays them to rebuild the thumbnails.
 */
package com.uservoice.uservoicesdk.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.SpinnerAdapter;
import com.uservoice.uservoicesdk.babayaga.Babayaga;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.bean.CustomField;
import com.uservoice.uservoicesdk.bean.LocalAttachment;
import com.uservoice.uservoicesdk.service.TicketService;
import com.uservoice.uservoicesdk.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactFragment extends ClientConfigCheckFragment {

    /**
     * Created in init with an error handler that reports failures as dialogs, and used only by
     * doSubmit.
     */
    private TicketService mTicketService;

    private EditText mContactText;
    private EditText mEmailAddress;
    private EditText mName;
    /**
     * Maps each custom field name to its value. init seeds it from the SDK config's custom fields,
     * the spinner and text-field listeners update it, and the whole map is sent with the ticket.
     */
    private Map<String, String> mCustomFieldValues;
    private ViewGroup mCustomFieldArea;
    private LinearLayout mAttachmentArea;
    private LinearLayout mAttachmentList;
    private Button mSubmitButton;
    private ClientConfig mClientConfig;
    /**
     * Number of accepted pictures. onActivityResult refuses a new one once this is already above
     * 9, so at most 10 are kept.
     */
    private int mPictureNumber;
    /**
     * True between onResume and onPause. If a ticket succeeds while this is false, mNeedPop is set
     * so that onResume pops the back stack instead.
     */
    private boolean mPop;
    private boolean mNeedPop;

    private ImageLoader mImageLoader;

    /**
     * The picked files that are encoded on submit. mPathRecord holds the same paths as strings so
     * they can go into the saved instance state.
     */
    private ArrayList<File> mAttachmentPic = new ArrayList<File>();
    private ArrayList<String> mPathRecord = new ArrayList<String>();
    private Pattern mEmailFormat = Pattern.compile("\\A(\\w[-+.\\w!\\#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\|\\}~]*@([-\\w]*\\.)+[a-zA-Z]{2,9})\\z");

    /**
     * Sum in bytes of the accepted pictures' file lengths, kept as a double. The limit 3.145728E06
     * bytes is 3 × 1024 × 1024, the "3 MB" shown in the size label.
     */
    private double mAttTotalSize;
    private TextView mAttTotalSizeView;
    /**
     * Holds the "show_hint" flag, which is written after a permanent storage-permission denial.
     */
    private SharedPreferences mPermissionState;

    static public ContactFragment getInstance() {
        return getInstance(null);
    }

    /**
     * Always sets an arguments bundle, even an empty one, so addPredefinedFeild can read it. With
     * no index the key is absent, and the -1 default read there means no preselection.
     */
    static public ContactFragment getInstance(Integer defaultCatagoryIndex) {
        ContactFragment fragment = new ContactFragment();
        Bundle bundle = new Bundle();
        if (defaultCatagoryIndex != null) {
            bundle.putInt("default_select_catagory_index", defaultCatagoryIndex);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces whatever is in the given container and adds the transaction to the back stack under
     * the class name. Back navigation and popBackStack then return to the previous screen.
     */
    public static void startContactFragment(FragmentActivity activity,
                                      int container) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter,
                        R.anim.activity_open_exit,
                        R.anim.activity_close_enter,
                        R.anim.activity_close_exit)
                .replace(container, getInstance(), ContactFragment.class.getName())
                .addToBackStack(ContactFragment.class.getName())
                .commit();
    }

    /**
     * Only the string paths, the count and the byte total are saved. The File list and the
     * thumbnails are rebuilt from them in handleScreenRotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("mPathRecord", mPathRecord);
        outState.putInt("mPictureNumber", mPictureNumber);
        outState.putDouble("mAttTotalSize", mAttTotalSize);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("ContactFragment onActivityCreated");
        setTitle(R.string.uf_sdk_send_feedback);

        // The image loader singleton is configured with the application context before
        // attachedPictureAreaInit draws any thumbnail.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);
        mAttachmentArea = (LinearLayout) findViewById(R.id.attachment_area);
        mAttachmentList = (LinearLayout) findViewById(R.id.attachment_list);
        mSubmitButton = (Button) findViewById(R.id.submit_button);
        mPermissionState = getSharedPreferences();
        // Must run after the attachment views are looked up, because restoring state adds views to
        // mAttachmentList and toggles mAttachmentArea.
        handleScreenRotation(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as mAttachmentPic across a configuration
        // change. That is why handleScreenRotation refills that list only when it is empty.
        setRetainInstance(true);
        log("ContactFragment onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("ContactFragment onDestroy");
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_contact;
    }

    @Override
    protected void init() {
        final Activity attachedActivity = getActivity();
        // The handler can run off the UI thread, so it posts its dialog work to the activity
        // captured here. When that activity is null, nothing is shown.
        mTicketService = new TicketService(getActivity(),
                new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        final RetrofitError error = cause;
                        if (attachedActivity != null) {
                            attachedActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A 422 response is taken as the server rejecting the email
                                    // address. If the fragment has been detached by then, the
                                    // error is only logged.
                                    if (error.getMessage().equalsIgnoreCase("422 Unprocessable Entity")) {

                                        if (getActivity() == null) {
                                            log("SEND_TICKET_EMAIL_FORMAT_ERROR:422 Unprocessable Entity");
                                        } else {
                                            ShowAlertDialog(R.string.uv_error, R.string.uv_msg_bad_email_format);
                                        }
                                    } else {
                                        int btnStringId;
                                        // Any other error shows a connection dialog whose positive
                                        // button opens the Wi-Fi settings. Only the button label,
                                        // WLAN or Wi-Fi, depends on Utils.isCNSku.
                                        if (Utils.isCNSku()) {
                                            btnStringId = R.string.uf_sdk_wlan_settings;
                                        } else {
                                            btnStringId = R.string.uf_sdk_wifi_settings;
                                        }

                                        final Dialog errorDialog = new AlertDialog.Builder(attachedActivity).setTitle(R.string.uf_sdk_connection_error_title).setMessage(R.string.uf_sdk_connection_error_msg).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).setPositiveButton(btnStringId, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                            }
                                        }).create();

                                        // A failure to show the dialog is swallowed, so error
                                        // reporting itself never throws.
                                        try {
                                            errorDialog.show();
                                        } catch (Exception ex) {
                                            // ignore failures while showing the dialog
                                        }
                                    }
                                }
                            });
                        }
                        // Returning the cause unchanged passes the original error on to the
                        // caller.
                        return cause;
                    }
                });
        // A copy is made so that edits in this form never write into the SDK config's own map.
        mCustomFieldValues = new HashMap<String, String>(UserVoice.getConfig().getCustomFields());
    }

    /**
     * Without READ_EXTERNAL_STORAGE, this either asks for it with request code 1 or, after a
     * permanent denial, shows a hint that leads to the app settings. With the permission, it opens
     * the picker directly.
     */
    private void addAttachmentWithPermissionChecking(){
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The preference stores whether the permission was denied permanently before.
            if(mPermissionState.getBoolean("show_hint", false)) {
                showPermissionHint();
            } else {
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        1);
            }
        } else {
            addAttachment();
        }
    }

    /**
     * Code 1 is the one used by addAttachmentWithPermissionChecking, and a grant continues
     * straight to the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addAttachment();
                } else {
                    // Returns false when the user denied the permission and checked "Don't ask again"
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Set the permission request history flag. If true, next time when user
                        // tries add attachment, no permission request dialog show, just a hint
                        // dialog show.
                        mPermissionState.edit().putBoolean("show_hint", true).apply();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Shown in place of the system prompt once "show_hint" is set. The positive button opens the
     * app's permission settings through Utils.
     */
    private void showPermissionHint() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getResources().getString(R.string.uf_sdk_grant_permission_title));
        dialog.setMessage(getResources().getString(R.string.uf_sdk_storage_permission_description));

        dialog.setPositiveButton(R.string.uf_sdk_setting_btn_content, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                launchPermissionSetting();
            }
        });

        dialog.setNegativeButton(R.string.uf_sdk_cancel_btn_content, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });
        dialog.show();
    }

    private void launchPermissionSetting() {
        Utils.launchPermissionSetting(getActivity());
    }

    @Override
    protected void setupView(View rootView) {
        mEmailAddress = (EditText) findViewById(R.id.email_address);
        mEmailAddress.setText(getEMail());
        mName = (EditText) findViewById(R.id.name);
        mName.setText(getName());
        mContactText = (EditText) findViewById(R.id.contact_text);
        // The hint uses the configured app title, or else the label of the package named by the
        // config's app id. Any lookup failure leaves appName null, and the layout's own hint stays
        // in place.
        String appName = null;
        PackageManager pm = getActivity().getPackageManager();
        try {
            appName = UserVoice.getConfig().getAppTitle();
            if (appName == null){
                PackageInfo pi = pm.getPackageInfo(UserVoice.getConfig().getAppId(), 16384);
                appName = pi.applicationInfo.loadLabel(pm).toString();
            }
        } catch (Exception e) {
        }
        if (appName != null){
            mContactText.setHint(this.getResources().getString(R.string.uf_sdk_ticket_hint, appName));
        }
        mCustomFieldArea = (ViewGroup) findViewById(R.id.custom_feild_area);

    }

    @Override
    protected void setupAdapter() {
    }

    @Override
    protected void setupEvent() {
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size limit is checked again here. A total over 3 MB blocks sending with a
                // warning toast, and doSubmit is not called.
                if (mAttTotalSize > 3.145728E06) {
                    showToast(R.string.uf_sdk_attachment_warning);
                }else{
                    log("FROM button click, now mAttTotalSize is:" + (mAttTotalSize/1024/1024) +"MB");
                    doSubmit();
                }
            }
        });
    }

    /**
     * An empty body lets the parent handle back. Otherwise a confirmation dialog asks before
     * discarding the text, and returning true marks the press as consumed while the dialog is
     * open.
     */
    @Override
    public boolean onBackPressed() {
        if (TextUtils.isEmpty(mContactText.getText().toString())) {
            return super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uv_confirm);
            builder.setMessage(R.string.uf_sdk_msg_confirm_discard_topic);
            builder.setPositiveButton(R.string.uv_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popBackStack();
                    hideKeyboard();
                }
            });
            builder.setNegativeButton(R.string.uv_no, null);
            builder.show();
            return true;
        }
    }

    /**
     * Runs once the client config is loaded. Predefined fields become spinners and the rest become
     * free-text rows, all inflated into mCustomFieldArea in config order.
     */
    private void setupCustomField() {
        for (CustomField customField : mClientConfig.getCustomFields()) {
            if (customField.isPredefined()) {
                addPredefinedFeild(customField);
            } else {
                addTextFeild(customField);
            }
        }
    }

    private void addPredefinedFeild(final CustomField customField) {

        View customFieldPredefined = LayoutInflater.from(getActivity()).inflate(R.layout.uv_select_field_item, mCustomFieldArea, true);

        // A value already in mCustomFieldValues, taken from the SDK config, is preselected only
        // when it is one of the field's predefined values.
        String value = mCustomFieldValues.get(customField.getName());

        TextView title = (TextView) customFieldPredefined.findViewById(R.id.uv_header_text);
        title.setText(customField.getResourceName(getActivity()));

        Spinner field = (Spinner) customFieldPredefined.findViewById(R.id.uv_select_field);
        field.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner shows localized labels from getResourcePredefinedValues, but the map
                // stores the raw predefined value at the same position. The server therefore
                // receives the untranslated value.
                mCustomFieldValues.put(customField.getName(), customField.getPredefinedValues().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        field.setAdapter(new SpinnerAdapter(getActivity(), customField.getResourcePredefinedValues(getActivity())));
        if (value != null && customField.getPredefinedValues().contains(value))
            field.setSelection(customField.getPredefinedValues().indexOf(value));

        // The category index passed to getInstance overrides the earlier selection, and only for
        // this one field id. A value of -1 means no index was given.
        int select_sort_index = getArguments().getInt("default_select_catagory_index", -1);
        if (select_sort_index != -1
                && customField.getId() == 117562) {//117562 is feedback type default id
            field.setSelection(select_sort_index);
        }

    }

    /**
     * Free-text rows start with any value from the config, and the title shows the field name
     * itself rather than a resource label.
     */
    private void addTextFeild(final CustomField customField) {

        View customFieldPredefined = LayoutInflater.from(getActivity()).inflate(R.layout.uv_text_field_item, mCustomFieldArea, true);

        TextView title = (TextView) customFieldPredefined.findViewById(R.id.uv_header_text);
        final EditText field = (EditText) customFieldPredefined.findViewById(R.id.uv_text_field);

        String value = mCustomFieldValues.get(customField.getName());

        title.setText(customField.getName());
        field.setHint(R.string.uv_value);
        field.setInputType(64);
        field.setText(value);
        // A typed value reaches mCustomFieldValues as it is typed and again when the field loses focus.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mCustomFieldValues.put(customField.getName(), field.getText().toString());
                }
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mCustomFieldValues.put(customField.getName(), s.toString());
            }
        });
    }

    /**
     * Passes when no client config has loaded yet. Otherwise every field that disallows blanks
     * needs a non-empty value in the map; a value made only of spaces still counts as filled.
     */
    private boolean validateCustomFields() {
        if (mClientConfig != null) {
            for (CustomField customField : mClientConfig.getCustomFields()) {
                if (!customField.isAllowBlank()) {
                    String string = mCustomFieldValues.get(customField.getName());
                    if (string == null || string.length() == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The attach item appears only after the client config loads. onClientConfigLoaded invalidates
     * the menu so that this method runs again at that point.
     */
    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {

        if (mClientConfig != null) {
            inflater.inflate(R.menu.uv_menu_contact, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.uv_action_attact) {
            addAttachmentWithPermissionChecking();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for openable, local-only image content with request code 1. The result comes back
     * through onActivityResult.
     */
    public void addAttachment() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        log("ContactFragment onActivityResult");
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            mAttachmentArea.setVisibility(View.VISIBLE);
            // Utils.getPath turns the returned URI into a file path, and a null path is dropped
            // without a message.
            String path = Utils.getPath(getActivity(), intent.getData());
            if (path != null) {
                // The MIME type is guessed from the path's extension alone. A file such as
                // "photo.png" gives "image/png" and is accepted, while an unknown extension gives
                // null and a format warning.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                if (mimeType == null) {
                    showToast(R.string.uf_sdk_attachment_format_warning);
                } else if (!mimeType.startsWith("image")) {
                    showToast(R.string.uf_sdk_attachment_format_warning);
                } else {
                    mPathRecord.add(path);
                    log("(onActivityResult) After add, the mPathRecord is:" + mPathRecord);
                    File file = new File(path);
                    mAttTotalSize += file.length();
                    log("mAttTotalSize is:" + (mAttTotalSize/1024/1024) +"MB");
                    // The file is counted first and rolled back if it breaks a limit. Example:
                    // with 2.5 MB already attached, a 0.7 MB image brings the total to 3.2 MB,
                    // which is over 3.145728E06 bytes. Its length and path are then removed again
                    // and a warning toast shows. The count test rejects an eleventh picture in the
                    // same way.
                    if (mAttTotalSize > 3.145728E06 || mPictureNumber > 9) {
                        mAttTotalSize -= file.length();
                        mPathRecord.remove(path);
                        log("mAttTotalSize > MAX_ATTACHMENT_PIC_TOTAL_SIZE, now mAttTotalSize is:" + (mAttTotalSize/1024/1024) +"MB");
                        showToast(R.string.uf_sdk_attachment_warning);
                    } else {
                        // Only an accepted picture raises the count, joins mAttachmentPic and gets
                        // a thumbnail.
                        mPictureNumber++;
                        log("Total picture number is:" + mPictureNumber);
                        mAttachmentPic.add(file);
                        attachedPictureAreaInit(path, file, "(onActivityResult) ");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPop = true;
        // A pop deferred by a ticket that succeeded while paused happens here, and the flag is
        // cleared either way.
        if (mNeedPop) {
            popBackStack();
        }
        mNeedPop = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPop = false;
    }

    /**
     * The checks run in order, and the first failure shows its message and stops the submit: empty
     * email, bad email format, empty or all-space body, then required custom fields.
     */
    public void doSubmit() {
        String emailAddress = mEmailAddress.getText().toString();
        String contactText = mContactText.getText().toString();
        String nameString = mName.getText().toString();
        boolean isContinuousBlank = continuousBlank(contactText);

        if (TextUtils.isEmpty(emailAddress)) {
            ShowAlertDialog(R.string.uv_error, R.string.uv_msg_user_identity_validation);
        } else if (!mEmailFormat.matcher(emailAddress).matches()) {
            ShowAlertDialog(R.string.uv_error, R.string.uv_msg_bad_email_format);
        } else {
            // Email and name are saved as soon as the email passes, even if a later check stops
            // the submit.
            saveEmailAndName(emailAddress, nameString);

            if (TextUtils.isEmpty(contactText) || isContinuousBlank) {
                ShowAlertDialog(R.string.uv_error, R.string.uv_msg_custom_fields_validation);
            } else {
                if (validateCustomFields()) {

                    hideKeyboard();
                    List<LocalAttachment> files = new ArrayList<LocalAttachment>();
                    //check feedback type
                    Set<String> keyvalues = mCustomFieldValues.keySet();
                    Iterator<String> iterator = keyvalues.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        // When the map's "Feedback type" key, in any case, holds "Bug report", the
                        // attachment list is replaced by the result of tryGetLog. The log
                        // therefore comes first, and the pictures are appended after it.
                        if (key.equalsIgnoreCase("Feedback type") && (mCustomFieldValues.get(key).equalsIgnoreCase("Bug report"))) {
                            files = tryGetLog();
                        }
                    }

                    // Every picture is read and base64-encoded now. If any one fails, the submit
                    // stops with a format warning before the button is disabled or anything is
                    // sent. Each picture is labelled image/jpeg.
                    for (File file : mAttachmentPic) {
                        String content = encodeFileToBase64(file);
                        if (content == null) {
                            showToast(R.string.uf_sdk_attachment_format_warning);
                            return;
                        }
                        LocalAttachment attachment =
                                new LocalAttachment(file.getName(), "image/jpeg", content);
                        files.add(attachment);
                    }

                    // The button stays disabled while the request is in flight and is re-enabled
                    // in both callbacks, which prevents duplicate tickets from repeated taps.
                    mSubmitButton.setEnabled(false);
                    mTicketService.createTicket(emailAddress,
                            nameString,
                            contactText,
                            files,
                            mCustomFieldValues,
                            new Callback<JsonElement>() {
                                @Override
                                public void success(JsonElement ticket, Response response) {
                                    Babayaga.track(Babayaga.Event.SUBMIT_TICKET);

                                    mSubmitButton.setEnabled(true);
                                    showToast(R.string.uf_sdk_msg_ticket_created);
                                    // The back stack is popped only while the fragment is resumed;
                                    // otherwise mNeedPop defers the pop to onResume.
                                    if (mPop) {
                                        popBackStack();
                                    } else {
                                        mNeedPop = true;
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    mSubmitButton.setEnabled(true);
                                }
                            }
                        );

                } else {

                    Toast.makeText(getActivity(), R.string.uv_msg_custom_fields_validation, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns an empty list unless the config names an attachment path whose file exists, is under
     * 2097152 bytes (2 × 1024 × 1024) and encodes to a non-empty string. In that case it holds one
     * text/plain entry named "attachment".
     */
    private List<LocalAttachment> tryGetLog() {
        List<LocalAttachment> files = new ArrayList<LocalAttachment>();
        Config config = UserVoice.getConfig();
        String logPath = config == null ? null : config.getAttachmentPath();

        if (logPath != null) {
            File logFile = new File(logPath);
            if (logFile.exists() && logFile.length() < 2097152L) {
                String strBase64 = encodeFileToBase64(logFile);

                if (!TextUtils.isEmpty(strBase64)) {
                    LocalAttachment attachment = new LocalAttachment("attachment", "text/plain", strBase64);
                    files.add(attachment);
                }
            }
        }

        return files;
    }

    /**
     * Reads the file with one read call into a buffer 100 bytes longer than its length, then
     * encodes only the number of bytes read. Example: a 10-byte file gets a 110-byte buffer, and a
     * full read returns 10, so 10 bytes are encoded. Returns null when opening or reading throws.
     */
    private String encodeFileToBase64(File file) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length() + 100];
            int count = inputStream.read(buffer);
            inputStream.close();
            // read returns -1 for an empty file
            if (count < 0) {
                count = 0;
            }
            return Base64.encodeToString(buffer, 0, count, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    /**
     * Stores the config, builds the custom field rows, then invalidates the options menu so the
     * attach item appears.
     */
    @Override
    protected void onClientConfigLoaded(ClientConfig clientConfig) {
        mClientConfig = clientConfig;
        setupCustomField();
        getActivity().invalidateOptionsMenu();
    }

    private void log(String log) {
        Log.v("ContactFragment", log);
    }

    /**
     * With saved state, the path list, count and byte total are taken back. The area is shown only
     * when the count is non-zero, and a thumbnail is redrawn for each path. With no saved state,
     * the area starts hidden.
     */
    private void handleScreenRotation(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            log("ContactFragment savedInstanceState != null");
            mPathRecord = savedInstanceState.getStringArrayList("mPathRecord");
            mPictureNumber = savedInstanceState.getInt("mPictureNumber");
            mAttTotalSize = savedInstanceState.getDouble("mAttTotalSize");
            log("(onActivityCreated) mPathRecord original is:" + mPathRecord);
            if (mPictureNumber == 0) {
                mAttachmentArea.setVisibility(View.GONE);
            } else {
                mAttachmentArea.setVisibility(View.VISIBLE);
            }
            // When the retained instance still holds its File list, that list is left as it is and
            // only the views are rebuilt. Otherwise the files are recreated from the saved paths.
            boolean restorePics = mAttachmentPic.isEmpty();
            for (int i = 0; i < mPathRecord.size(); i++) {
                log("onActivityCreated, for loop");
                String path = mPathRecord.get(i);
                File file = new File(path);
                if (restorePics) {
                    mAttachmentPic.add(file);
                }
                attachedPictureAreaInit(path, file, "(onActivityCreatd) ");
            }
        } else {
            mAttachmentArea.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one thumbnail row and refreshes the total label. The label rounds the byte total to two
     * decimals of a MiB: 1572864 bytes gives 1.5, shown as ": 1.5 MB / 3 MB ".
     */
    private void attachedPictureAreaInit(final String path, final File file, final String logFlag) {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.uv_fragment_contact_attachment, null);
        ImageView img = (ImageView) v.findViewById(R.id.uv_attachment_image);
        mImageLoader.displayImage("file://" + path, img);
        mAttTotalSizeView = (TextView) findViewById(R.id.attachment_total_size);
        mAttachmentList.addView(v);
        mAttTotalSizeView.setText(getString(R.string.uf_sdk_attachment_total_size) +
                String.format(": %s MB / 3 MB ", new BigDecimal(mAttTotalSize / 1024 / 1024)
                        .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));

        View view = v.findViewById(R.id.uv_attachment_remove);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // implemented to remove the small picture from attachment_list.
                mAttachmentList.removeView(v);
                // implemented to remove the data from mAttachmentPic.
                mAttachmentPic.remove(file);
                // Undoes the bookkeeping done when the picture was accepted. File equality
                // compares paths, so the matching entry is the one removed.
                mPathRecord.remove(path);
                mPictureNumber--;
                mAttTotalSize -= file.length();
                log(logFlag +"After remove, mPathRecord is:" + mPathRecord);
                log(logFlag +"After remove, mAttachmentPic size is:" + mAttachmentPic.size());
                log(logFlag +"After remove, total picture number is:" + mPictureNumber);
                log(logFlag +"After remove, mAttTotalSize is:" + (mAttTotalSize/1024/1024) +"MB");
                mAttTotalSizeView.setText(getString(R.string.uf_sdk_attachment_total_size) +
                        String.format(": %s MB / 3 MB ", new BigDecimal(mAttTotalSize / 1024 / 1024)
                                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
                // Removing the last picture hides the area and sets every counter back to zero.
                if (mAttachmentPic.size() == 0) {
                    mAttachmentArea.setVisibility(View.GONE);
                    mPathRecord.clear();
                    mPictureNumber = 0;
                    mAttTotalSize = 0;
                }
            }
        });
    }

    /**
     * Shows a title and message dialog with no buttons.
     */
    private void ShowAlertDialog(int Title, int Message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Title);
        builder.setMessage(Message);
        builder.create().show();
    }

    /**
     * Returns true when the text is empty or made only of space characters. "   " counts 3 spaces
     * out of 3 and returns true, while " a" stops at 'a' with 1 out of 2 and returns false. Tabs
     * and newlines are not counted as blanks.
     */
    private boolean continuousBlank(String strInput){
        int nNumber = 0;
        int i = 0;
        while (i < strInput.length()){
            if (strInput.charAt(i) == ' '){
                nNumber = nNumber + 1;
                i = i + 1;
            }else{
                break;
            }
        }
        return nNumber == strInput.length();
    }
}
