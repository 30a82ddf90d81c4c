/*
 * Builds a support Fragment's view from annotations and wires it up by reflection. onCreateView
 * inflates the layout named by a class-level HFLayout, falling back to the overridable getView. It
 * then scans the declared fields of the concrete class and its superclasses, binding found views,
 * calling listener setters and installing decimal input filters. It registers with the shared
 * HandlerHelper before calling init, and unregisters in onDestroyView and onDetach. Subclasses
 * override init, getView and handleMessage.
 */
package com.torterio.androidcore;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torterio.androidcore.annotation.HFFindView;
import com.torterio.androidcore.annotation.HFInputFilter;
import com.torterio.androidcore.annotation.HFLayout;
import com.torterio.androidcore.annotation.HFSetListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.DecimalDigitsInputFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment implements HandlerHelper.HandlerListener{
    protected Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The annotation takes priority; getView is consulted only when the class has no HFLayout
        // or it yields null.
        View v = findlayoutView(inflater);
        if(v == null){
            v = getView(inflater);
        }
        // Fields are bound before init runs, so init can already use the annotated views.
        handleViews(v);

        HandlerHelper.getInstance().addHandleListener(this);
        init();
        getFragmentManager().saveFragmentInstanceState(this);
        return v;
    }



    public  void init(){

    }

    @Override
    public void handleMessage(Message msg,boolean bUIThread){


    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView; onDetach repeats the same removal.
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onDetach();
    }

    public View getView(LayoutInflater inflater){
        return null;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

   private View findlayoutView(LayoutInflater inflater){
       HFLayout v_layout = getClass().getAnnotation(HFLayout.class);
       // Inflates with a null parent, so the view is not attached to any container here.
       return v_layout != null ? inflater.inflate(v_layout.layout(),null):null;
   }

   private void handleEditeTextFilter(Field field){
       HFInputFilter v_HFInputFilterA = CommHelper.getAnnotation(field,HFInputFilter.class);
       // Needs an exact EditText type, so a field declared as a subclass is skipped. The field
       // must already hold a view, which is why handleViews runs this after the find and listener
       // steps for the same field.
       if(v_HFInputFilterA != null && field.getType() == EditText.class){
           try {
               EditText v_view = (EditText) field.get(this);
               v_view.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(v_HFInputFilterA.beforeZero(),v_HFInputFilterA.afterZero())});
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
   }

   private  void handleFindView(View v,Field field){
       HFFindView v_findViewA = CommHelper.getAnnotation(field,HFFindView.class);
       if(v_findViewA != null){
           View v_tempView = v.findViewById(v_findViewA.Id());
           // An id missing from the layout leaves the field's current value untouched.
           if(v_tempView != null){
               try {
                   field.set(this,v_tempView);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }
   }

    private void  handleViews(View v) {
        List<Field> v_list = new ArrayList<Field>();
        getField(v_list,getClass());
        for (Field f : v_list) {
            // Makes private fields of subclasses readable and writable for the steps below.
            f.setAccessible(true);
            handleFindView(v,f);
            handleSetViewListener(v,f);
            handleEditeTextFilter(f);
        }
    }


    // Collects declared fields of this class and its superclasses up to Fragment.
    private void getField(List<Field> v_list,Class <?> classz){
        Field[] v_fs = classz.getDeclaredFields();
        for(Field f :v_fs ){
            v_list.add(f);
        }

        // Recursion stops at Fragment, so Fragment's own fields are never scanned, while
        // BaseFragment's, such as mActivity, are.
        if(classz.getSuperclass() != Fragment.class){
            getField(v_list,classz.getSuperclass());
        }
    }

    private void handleSetViewListener(View v,Field field) {
        HFSetListener setListener = CommHelper.getAnnotation(field, HFSetListener.class);
        if (setListener != null) {
            View v_tempView = v.findViewById(setListener.Id());
            if (v_tempView != null) {
                try {
                    field.set(this, v_tempView);
                    String[] v_listeners = setListener.listeners();
                    if (v_listeners != null && v_listeners.length != 0) {
                        for (int i = 0; i < v_listeners.length; i++) {
                            // Method names and parameter types are paired by index, listeners()[i]
                            // with listenersClass()[i]. If listenersClass is shorter, the index
                            // throws and the catch below skips the remaining listeners.
                            Method v_viewListenerMthod = CommHelper
                                    .getMethod(v_tempView.getClass(),
                                            v_listeners[i], setListener
                                                    .listenersClass()[i]);
                            if (v_viewListenerMthod != null) {
                                // The fragment itself is passed as the listener, so it must
                                // implement each listener type named.
                                v_viewListenerMthod.invoke(v_tempView, this);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
