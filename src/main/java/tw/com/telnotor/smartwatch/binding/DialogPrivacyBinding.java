/*
 * Holds the views of the privacy policy dialog layout and connects its two buttons to a
 * PrivacyPolicyDialog. The constructor maps six slots, finding the web view, title and subtitle by
 * id, and then calls invalidateAll so the first pass sets or clears the button handlers.
 * setViewModel marks bit 0 and schedules a rebind. executeBindings snapshots and clears the flags
 * under the lock, binds the two cached listeners to the current model and sets them on the
 * buttons.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.PrivacyPolicyDialog;

public class DialogPrivacyBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    
    public final AppCompatButton agreeButton;
    public final AppCompatButton loginButton;
    public final AppCompatTextView subtitle;
    public final AppCompatTextView title;
    public final WebView webView;
    private PrivacyPolicyDialog viewModel;
    private FirstClickListener firstListener;
    private SecondClickListener secondListener;
    private final ConstraintLayout rootLayout;
    // Bit 0: view model changed, bit 1: full rebind requested
    private long dirtyFlags = -1L;
    
    static {
        // Slots 3 to 5 come after the tag-found slots 0 to 2 and must stay below the count of 6
        // given to mapBindings.
        sViewsWithIds.put(R.id.title, 3);
        sViewsWithIds.put(R.id.subtitle, 4);
        sViewsWithIds.put(R.id.webView, 5);
    }
    
    public DialogPrivacyBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        // Fills six slots: the root, loginButton and agreeButton by tag, and the rest by id.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, DialogPrivacyBinding.sIncludes, DialogPrivacyBinding.sViewsWithIds);
        this.agreeButton = (AppCompatButton)bindings[2];
        this.agreeButton.setTag(null);
        this.loginButton = (AppCompatButton)bindings[1];
        this.loginButton.setTag(null);
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.subtitle = (AppCompatTextView)bindings[4];
        this.title = (AppCompatTextView)bindings[3];
        // The web view gets no listener or binding here; the public field only gives callers
        // access to it.
        this.webView = (WebView)bindings[5];
        this.setRootTag(root);
        // Starts the flags at 2 so the first executeBindings sets both button handlers even if no
        // model has been set.
        this.invalidateAll();
    }
    
    public static DialogPrivacyBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    public static DialogPrivacyBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        return (DialogPrivacyBinding)DataBindingUtil.inflate(inflater, R.layout.dialog_privacy, root, attachToRoot, bindingComponent);
    }
    
    public void setViewModel(final PrivacyPolicyDialog viewModel) {
        // The model is written before the flag is set, so the pass that the flag triggers reads
        // the new model.
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }
    
    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // A value of the wrong type throws ClassCastException at the cast.
        if (variableId == 4) { // BR.viewModel
            setViewModel((PrivacyPolicyDialog) variable);
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable is registered, so returning false means field changes never request a
        // rebind.
        return false;
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        // Reading and clearing happen as one locked step; a setViewModel call that comes
        // afterwards sets bit 0 again and triggers another pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        PrivacyPolicyDialog viewModel = this.viewModel;
        FirstClickListener firstListener = null;
        SecondClickListener secondListener = null;
        // Listeners are created or rebound only when there is a non-null model; otherwise both
        // locals stay null.
        if ((dirtyFlags & 0x3L) != 0x0L && viewModel != null) {
            if (this.firstListener == null) {
                this.firstListener = new FirstClickListener();
                firstListener = this.firstListener;
            }
            else {
                firstListener = this.firstListener;
            }
            // The same listener object is kept across passes, and only the model it calls is
            // replaced.
            firstListener = firstListener.bind(viewModel);
            if (this.secondListener == null) {
                this.secondListener = new SecondClickListener();
                secondListener = this.secondListener;
            }
            else {
                secondListener = this.secondListener;
            }
            secondListener = secondListener.bind(viewModel);
        }
        // Either bit triggers rewiring: agreeButton runs agreePrivacy, loginButton runs
        // onLoginClick.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            // A null local removes the button's previous click handler.
            this.agreeButton.setOnClickListener(firstListener);
            this.loginButton.setOnClickListener(secondListener);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // There are no child bindings, so the flags alone decide whether work is pending.
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value keeps hasPendingBindings true until executeBindings resets the
            // flags.
            this.dirtyFlags = 2L;
        }
        this.requestRebind();
    }
    
    /**
     * Holds the model from the last bind, and executeBindings attaches it only when that model is
     * non-null.
     */
    public static class FirstClickListener implements View.OnClickListener
    {
        private PrivacyPolicyDialog viewModel;
        
        public FirstClickListener bind(final PrivacyPolicyDialog viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            // Passes the clicked view on unchanged.
            this.viewModel.agreePrivacy(arg0);
        }
    }
    
    public static class SecondClickListener implements View.OnClickListener
    {
        private PrivacyPolicyDialog viewModel;
        
        public SecondClickListener bind(final PrivacyPolicyDialog viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            this.viewModel.onLoginClick(arg0);
        }
    }
}
