/*
 * Holds the views of the login dialog layout and connects three of its clickable views to a
 * LoginFragment. The constructor takes every view out of the array that mapBindings fills, by
 * slot, and then calls invalidateAll so that a first rebind always runs. setViewModel stores the
 * fragment, sets the dirty bit and requests a rebind. executeBindings then takes and clears the
 * flags under the lock, binds the cached listeners to the fragment and attaches them to the views.
 * Each nested listener class forwards a click to one fragment method.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.LoginFragment;

/**
 * Extends ViewDataBinding, which schedules the rebinds; this class supplies the dirty-flag
 * handling and the view wiring that those rebinds run.
 */
public class DialogLoginBinding extends ViewDataBinding {
    /**
     * The layout has no included layouts, so mapBindings receives null here.
     */
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array. Slots 0 to 3 are absent because those views
     * are found by binding tag instead.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    
    public final AppCompatButton loginButton;
    public final AppCompatButton registerButton;
    public final AppCompatTextView labelEmail;
    public final AppCompatTextView forgotPassword;
    public final AppCompatTextView labelPassword;
    public final FrameLayout layoutEmail;
    public final FrameLayout layoutPassword;
    public final AppCompatTextView subtitle;
    public final AppCompatEditText textEmail;
    public final AppCompatEditText textPassword;
    public final AppCompatTextView title;
    /**
     * Written only by setViewModel and read once per executeBindings pass.
     */
    private LoginFragment viewModel;
    /**
     * Created on the first pass that has a view model, then reused on later passes and rebound to
     * whichever view model is current.
     */
    private FirstClickListener firstListener;
    private SecondClickListener secondListener;
    private ThirdClickListener thirdListener;
    /**
     * Slot 0, the root of the layout, kept private.
     */
    private final ConstraintLayout rootLayout;
    // Bit 0: view model changed, bit 1: full rebind requested
    private long dirtyFlags = -1L;
    
    static {
        // Slots 4 to 11 follow the tag-found slots 0 to 3, and every value must stay below the
        // count of 12 passed to mapBindings.
        sViewsWithIds.put(R.id.title, 4);
        sViewsWithIds.put(R.id.subtitle, 5);
        sViewsWithIds.put(R.id.label_email, 6);
        sViewsWithIds.put(R.id.layout_email, 7);
        sViewsWithIds.put(R.id.text_email, 8);
        sViewsWithIds.put(R.id.label_password, 9);
        sViewsWithIds.put(R.id.layout_password, 10);
        sViewsWithIds.put(R.id.text_password, 11);
    }
    
    public DialogLoginBinding(final DataBindingComponent bindingComponent, final View root) {
        // The 0 means no local observable fields are tracked, which fits onFieldChange always
        // returning false.
        super(bindingComponent, root, 0);
        // A single walk of the view tree fills 12 slots: tagged views by their tag index, and id
        // views by the slot in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, DialogLoginBinding.sIncludes, DialogLoginBinding.sViewsWithIds);
        this.loginButton = (AppCompatButton)bindings[3];
        // The binding tag is only needed while mapping, so it is cleared on each tag-found view
        // afterwards.
        this.loginButton.setTag(null);
        this.registerButton = (AppCompatButton)bindings[2];
        this.registerButton.setTag(null);
        this.labelEmail = (AppCompatTextView)bindings[6];
        this.forgotPassword = (AppCompatTextView)bindings[1];
        this.forgotPassword.setTag(null);
        this.labelPassword = (AppCompatTextView)bindings[9];
        this.layoutEmail = (FrameLayout)bindings[7];
        this.layoutPassword = (FrameLayout)bindings[10];
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.subtitle = (AppCompatTextView)bindings[5];
        this.textEmail = (AppCompatEditText)bindings[8];
        this.textPassword = (AppCompatEditText)bindings[11];
        this.title = (AppCompatTextView)bindings[4];
        // Stores this binding on the root view so it can be looked up from that view later.
        this.setRootTag(root);
        // Sets the flags to 2 and schedules the first executeBindings, so the click handlers get
        // set, or cleared, even before any view model arrives.
        this.invalidateAll();
    }
    
    /**
     * Uses the app-wide default DataBindingComponent.
     */
    public static DialogLoginBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    public static DialogLoginBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates dialog_login and constructs the binding, so the cast holds only
        // while that layout maps to this class.
        return (DialogLoginBinding)DataBindingUtil.inflate(inflater, R.layout.dialog_login, root, attachToRoot, bindingComponent);
    }
    
    public void setViewModel(final LoginFragment viewModel) {
        this.viewModel = viewModel;
        // The flags are read and cleared under this same lock in executeBindings, so a change made
        // during a pass is not lost.
        synchronized (this) {
            this.dirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }
    
    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Any other id returns false so the caller knows this binding has no such variable; a
        // value of the wrong type fails at the cast.
        if (variableId == 4) { // BR.viewModel
            setViewModel((LoginFragment) variable);
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // Nothing observable is registered, so no field change can mark this binding dirty.
        return false;
    }
    
    @Override
    protected void executeBindings() {
        // The flags are snapshotted and reset as one locked step, and all work below uses only the
        // snapshot.
        long dirtyFlags = 0L;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        LoginFragment viewModel = this.viewModel;
        FirstClickListener firstListener = null;
        SecondClickListener secondListener = null;
        ThirdClickListener thirdListener = null;
        // Mask 0x3 covers both bits: a new view model (1) or a full rebind (2). With a null view
        // model the three locals stay null.
        if ((dirtyFlags & 0x3L) != 0x0L && viewModel != null) {
            if (this.firstListener == null) {
                this.firstListener = new FirstClickListener();
                firstListener = this.firstListener;
            }
            else {
                firstListener = this.firstListener;
            }
            // bind stores the view model and returns the listener itself, or null when the view
            // model is null.
            firstListener = firstListener.bind(viewModel);
            if (this.secondListener == null) {
                this.secondListener = new SecondClickListener();
                secondListener = this.secondListener;
            }
            else {
                secondListener = this.secondListener;
            }
            secondListener = secondListener.bind(viewModel);
            if (this.thirdListener == null) {
                this.thirdListener = new ThirdClickListener();
                thirdListener = this.thirdListener;
            }
            else {
                thirdListener = this.thirdListener;
            }
            thirdListener = thirdListener.bind(viewModel);
        }
        if ((dirtyFlags & 0x3L) != 0x0L) {
            // Wiring: loginButton runs onLoginClicked, registerButton runs onProfileClicked,
            // forgotPassword runs onForgotPasswordClicked.
            this.loginButton.setOnClickListener(firstListener);
            // Runs even when the view model is null, so setViewModel(null) sets bit 0 and this
            // pass sets null listeners, after which the views ignore clicks.
            this.registerButton.setOnClickListener(secondListener);
            this.forgotPassword.setOnClickListener(thirdListener);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Pending while either flag bit is still set; this binding has no child bindings to
            // ask.
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags rather than ORing them, so bit 0 is dropped; the 0x3 mask in
            // executeBindings still triggers the same work.
            this.dirtyFlags = 2L;
        }
        this.requestRebind();
    }
    
    /**
     * Each listener keeps its own reference to the view model, so the binding can switch models
     * without creating new listeners.
     */
    public static class FirstClickListener implements View.OnClickListener
    {
        private LoginFragment viewModel;
        
        public FirstClickListener bind(final LoginFragment viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            // viewModel is non-null here, because a listener is only attached after bind returned
            // it rather than null.
            this.viewModel.onLoginClicked(arg0);
        }
    }
    
    public static class SecondClickListener implements View.OnClickListener
    {
        private LoginFragment viewModel;
        
        public SecondClickListener bind(final LoginFragment viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            this.viewModel.onProfileClicked(arg0);
        }
    }
    
    public static class ThirdClickListener implements View.OnClickListener
    {
        private LoginFragment viewModel;
        
        public ThirdClickListener bind(final LoginFragment viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            this.viewModel.onForgotPasswordClicked(arg0);
        }
    }
}
