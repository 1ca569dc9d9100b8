/*
 * Shows a form field as an underlined hyperlink. Tapping it builds a query from the current values
 * of other form fields and opens a URL with that query. A tap runs validateAndSubmit, then
 * buildQueryString, which also fills invalidFields and firstInvalidField, then openUrl. openUrl
 * runs directly, or through a proceed/change dialog when some values contain '#' or '&'. GET hands
 * the URL plus query to an external viewer, while POST shows an in-app WebView that posts the
 * query as the body. queryString is shared state: getTitle reports it, and it is set back to null
 * on the change choice or when no browser is found.
 */
package com.brasatix.device.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasatix.biz.form.FormField;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.StringUtils;

import java.util.Iterator;
import java.util.Vector;


public class UrlFieldView extends InputField2 {
		private TextView urlView = null; //hyperlink
		private String urlData = null; //url string
		private String method = null;
		/**
		 * Each entry is either name=fieldNumber, which is replaced with that field's value, or
		 * copied as written.
		 */
		private String query = null; //query seperated by chr(127)
		private String queryString = null; //query string to send to browser
		/**
		 * Set on ACTION_DOWN and cleared after any focus change, so the focus listener can tell a
		 * tap from focus arriving by keys.
		 */
		private boolean pressed = false; //help with mouse click
		
		/**
		 * The activity's view with id 5000, saved before a POST replaces the content so the back
		 * key can restore it.
		 */
		View previousView = null;
		private Vector fields; //Vector of Items, used to get the current values for the query string
		
		/**
		 * Descriptions of fields whose value contains '#' or '&', rebuilt on each
		 * buildQueryString; firstInvalidField is the first such item.
		 */
		private SortableList<String> invalidFields;
		private Item firstInvalidField;
		
		public UrlFieldView(Context context, FormField field) {
			super(field.getInt("ID"), field.getString("NAME"));
			urlView = new TextView(context);
			urlView.setId(field.getInt("ID"));
			
			urlData = field.getString("URL_DATA");
			method = field.getString("URL_METHOD");
			query = field.getString("URL_QUERY");
			

			//use url string if no name is set
			String text = field.getString("NAME") != null ? field.getString("NAME") : urlData;
			
			urlView.setFocusable(true);
			urlView.setFocusableInTouchMode(true);
			
			ViewStyler.getInstance().applyStyle(urlView, "urlfield.label");
			urlView.setTextColor(Colors.getInstance().getColor("urlfield.label"));

			//For coloring URL Text
			SpannableString content = new SpannableString(text);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			content.setSpan(new ForegroundColorSpan(0x990000CC), 0, content.length(), 0);
		    urlView.setText(content);
			
			urlView.setClickable(true);
			
			urlView.setHorizontallyScrolling(false);
			
			urlView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						urlView.requestFocusFromTouch();
						validateAndSubmit();
					}
				});
				
			// Always returns false so the view's own click and focus handling still run; the
			// listener only tracks whether a touch started here. ACTION_DOWN sets pressed, UP and
			// MOVE keep it, and any other action, such as a cancel, clears it.
			urlView.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							pressed = true;
							return false;
						}
						else if(pressed)
						{
							if(event.getAction() == MotionEvent.ACTION_UP)
								return false;
							else if(event.getAction() == MotionEvent.ACTION_MOVE)
								return false;
						}
						
						pressed = false;
						return false;
						
					}
				});
			
			urlView.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					public void onFocusChange(View arg0, boolean arg1)
					{
						if(arg1==true)
						{
							ViewStyler.getInstance().applyStyle(urlView, "urlfield_selected.label");
							urlView.setTextColor(Colors.getInstance().getColor("urlfield_selected.label"));
							
							// In touch mode, a view that is focusable in touch mode takes the
							// first tap as focus rather than as a click, so a tap that brings
							// focus here triggers the click itself. Focus that arrives from a key
							// press leaves pressed false and opens nothing.
							if(arg0.isInTouchMode() && pressed)
								urlView.performClick();
						}
						else
						{
							ViewStyler.getInstance().applyStyle(urlView, "urlfield.label");
							urlView.setTextColor(Colors.getInstance().getColor("urlfield.label"));
						}
						
						pressed = false;
						
						// Forwards to the listener held by the parent class, after this view's own
						// styling is applied.
						if(focusListener != null)
                			focusListener.onFocusChange(arg0, arg1);
					}
				});
				
			views.add(urlView);
		}

		
		@Override
		public void setLabelText(String text2){
			// not used
		}
		
		private void markInvalid(Item item2Mark)
		{
			if(item2Mark == null)
				return;
			
			String subTitle = item2Mark.getSubtitle();
			
			// Values are joined into the query without encoding, so '#' would start a fragment and
			// '&' would split a pair; such items are listed for the warning dialog.
			if(subTitle != null && (subTitle.contains("#") || subTitle.contains("&")))
			{
				invalidFields.add(item2Mark.getDescription());
				
				if(firstInvalidField == null)
					firstInvalidField = item2Mark;
			}
		}
		
		private void showNoBrowserDialog(final String message) {
	        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int which) {
	                dialog.dismiss();
	            }
	        };
	        
	        MessageDialog dialog = new MessageDialog("error.title.no.Browser", message, "confirm.ok", listener); //$NON-NLS-1$ // $NON-NLS-2$
	        dialog.useErrorIcon();
	        dialog.setCancelable(true);
	        DialogManager.getInstance().showDialog(dialog);
		}
		
		private String buildQueryString()
		{
			String newQueryString = "";
			String nameValue = "";
			
			//get each name=value (unparsed) pairs
			SortableList list = StringUtils.splitOnChar(query, (char)127);
			
			// A field without a method is treated as neither GET nor POST.
			if("get".equalsIgnoreCase(method))
				newQueryString = "?"; 
	
			invalidFields = new SortableList<>();
			firstInvalidField = null;
	
			//add each name=value pair into the query string
			SortableList name_value_pair;
			// Example for a GET field with entries id=7 and lang=en, where field 7 is a checkbox
			// with subtitle 1. id=7 becomes id=yes, and lang=en has no number so it is copied,
			// giving ?id=yes&lang=en.
			for(int i = 0; i < list.size(); i++){
				nameValue = (String)list.get(i);
				
				//check if we have a name=field pair
				name_value_pair = StringUtils.splitOnChar(nameValue, '=');
				// Only entries with exactly one '=' are looked up; anything else is appended
				// unchanged.
				if(name_value_pair.size() == 2){
					boolean bFound = false;
					int field = 0;
					
					try{
						// A non-numeric value leaves field at 0, which skips the lookup, so the
						// entry is copied as written.
						field = Integer.parseInt((String)name_value_pair.get(1));
					}catch(Exception e){}
					
					String value = "";
					
					//look for the field
					for(int j=0; j<fields.size() && field != 0; j++){
						if(fields.elementAt(j) instanceof Item){
							// A field matches when its getCount equals the number after '='; the
							// first match ends the search.
							Item item = (Item) fields.elementAt(j);
							
							//get the field's subtitle
							if(field == item.getCount()){
								if(item instanceof MultiSelectField){
									String subTitle = item.getSubtitle();
									
									markInvalid(item);
									
									// Each selected value becomes its own pair; for example, name
									// c with subtitle red,blue gives c=red&c=blue. The whole
									// subtitle was checked for '#' and '&' before splitting.
									SortableList subTitles = StringUtils.splitOnChar(subTitle,',');
									String subtitle;
									
									for(int k=0; k<subTitles.size(); k++){
										subtitle = (String)subTitles.get(k);
										
										//values need to be joined with &
										if(newQueryString.length()>1){
											// A length above 1 means the string holds more than
											// the leading '?', so a separator is due.
											newQueryString += "&";
										}
	
										newQueryString += (String)name_value_pair.get(0);
										newQueryString += "="; 
										newQueryString += subtitle;
									}
								}else if(item instanceof SignatureField){
									//a signature is sent with an empty value
									
									//values need to be joined with &
									if(newQueryString.length()>1){
										newQueryString += "&";
									}
	
									newQueryString += (String)name_value_pair.get(0);
									newQueryString += "=";
								}else if(item instanceof CheckBoxField){
									value = (String)item.getSubtitle();
																		
									//values need to be joined with &
									if(newQueryString.length()>1){
										newQueryString += "&";
									}

									newQueryString += (String)name_value_pair.get(0);
									newQueryString += "=";
									// Only the exact subtitle 1 is sent as yes; anything else is
									// sent as no.
									if(value.compareTo("1") == 0)
										newQueryString += "yes";
									else
										newQueryString += "no";									
								}else if(item instanceof UrlFieldView){
									//a url field is sent with an empty value
									
									//values need to be joined with &
									if(newQueryString.length()>1){
										newQueryString += "&";
									}
	
									newQueryString += (String)name_value_pair.get(0);
									newQueryString += "=";
								}else if(item instanceof TextInputField2){
									value = (String)item.getSubtitle();
	
									//add a decimal point before the last two digits
									while(value.length() < 3)
										value = "0"+value;
									
									// A value without a point is read as cents: 5 is padded to 005
									// and becomes 0.05, and 1234 becomes 12.34. A value with a
									// point keeps its digits. The pair is sent with $ before the
									// amount.
									if(value.indexOf('.') < 0)
										value = value.substring(0,value.length()-2) + "." + value.substring(value.length()-2);
	
									//values need to be joined with &
									if(newQueryString.length()>1){
										newQueryString += "&";
									}
	
									newQueryString += (String)name_value_pair.get(0);
									newQueryString += "=$";
									newQueryString += value;								
								}else if(item instanceof CameraField){
									//a camera field is sent with an empty value
									
									//values need to be joined with &
									if(newQueryString.length()>1){
										newQueryString += "&";
									}
	
									newQueryString += (String)name_value_pair.get(0);
									newQueryString += "="; 
								}else {
									value = item.getSubtitle();
	
									//values need to be joined with &
									if(newQueryString.length()>1){
										newQueryString += "&";
									}
	
									newQueryString += (String)name_value_pair.get(0);
									newQueryString += "=";
									newQueryString += value;
									
									// Among matched fields, only multi-select values and this
									// generic case are checked for '#' and '&'.
									markInvalid(item);
								}
								
	
								bFound = true;
								
								break;
							}
						}
					}
			
					//didn't find the field, just add the name=value parameter
					if(bFound == false){
						// No item in fields carries that number, so the original name=value text
						// is sent.
						if(newQueryString.length()>1){
							newQueryString += "&";
						}						
						newQueryString += nameValue;
					}
									
				}else{
					//we don't have a name=field pair
					//values need to be joined with &
					if(newQueryString.length()>1){
						newQueryString += "&";
					}
	
					newQueryString += nameValue;
				}
			}
			
			return newQueryString;
		}
		
		private void validateAndSubmit()
		{
			// Rebuilding on every tap picks up the fields' current values and resets the invalid
			// list.
			queryString = buildQueryString();
		
			if(invalidFields != null && invalidFields.size() > 0)
			{
				StringBuffer message = new StringBuffer();
				
				if(invalidFields.size() == 1)
				{
					message.append(Localizer.getInstance().getString("forms.url.msg.single.field"));
					message.append(" ");
					message.append(invalidFields.get(0));
					message.append(" ");
				}
				else
				{
					message.append(Localizer.getInstance().getString("forms.url.msg.multi.field"));
					
					Iterator iterator = invalidFields.iterator();
					
					while(iterator.hasNext())
					{
						message.append('\n');
						message.append("- ");
						message.append((String)iterator.next());
					}
					
					message.append('\n');
				}
				
				message.append(Localizer.getInstance().getString("forms.url.msg.part2"));
				
	    		// Proceed opens the URL with the query as built, flagged characters included.
	    		final DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int which) {
	                    dialog.dismiss();
	    		        
	    		        openUrl();
	                }
	            };
	        
	    		
	    		// Change drops the built query, so getTitle returns null, and clears the first
	    		// flagged field, which the cast requires to be an InputField2.
	    		final DialogInterface.OnClickListener changeListener = new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int which) {
	                	dialog.dismiss();
	                	
	                	queryString = null;
	                	
	                	if(firstInvalidField != null)
	                		((InputField2)firstInvalidField).clear();
	                }
	            };
	                    
	    		MessageDialog dialog = new MessageDialog("acceptterms.title",message.toString(),"forms.url.validation.proceed","forms.url.validation.change", proceedListener, changeListener);
	    		dialog.setCancelable(true);
	    		
	    		DialogManager.getInstance().showDialog(dialog);
			}
			else
			{
		        openUrl();
			}
		}
		
		private void openUrl()
		{
			previousView = NativeActivity.instance.findViewById(5000);
			
			// A method other than get or post (case ignored), including null, opens nothing.
			if("get".equalsIgnoreCase(method)){
				Intent i = new Intent("android.intent.action.VIEW");
				// For GET the query already starts with '?', so plain concatenation forms the full
				// URL.
				Uri u = Uri.parse(urlData + queryString);
				i.setData(u);
								
				try {
					NativeActivity.instance.startActivity(i);
				}catch(ActivityNotFoundException ane) {
					queryString = null;
					
					showNoBrowserDialog(Localizer.getInstance().getString("android.no.browser.error"));
				}
			}else if("post".equalsIgnoreCase(method)){
				
				// The WebView replaces the activity's whole content. A first, non-repeated back
				// press restores the saved view instead of going back in the page.
				WebView wv = new WebView(NativeActivity.instance){
					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event){
						if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
							NativeActivity.instance.setContentView(previousView);
							return true;
						}
						return super.onKeyDown(keyCode, event);
					}
				};
				
				NativeActivity.instance.setContentView(wv);
				
				wv.requestFocus();
				
				// The body is the query as it stands, in the platform charset (the form-encoded body postUrl expects).
				byte[] postData = queryString.getBytes();
				
				wv.postUrl(urlData, postData);
				
				InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);

			}
		}
		
		@Override
		public void setHint(String title){
			// not used
		}
		
		/**
		 * buildQueryString calls fields.size() for every name=value entry before checking the
		 * number, so this must be called before the link is tapped.
		 */
		public void setFields(Vector newFields){
			fields= newFields;
		}

		@Override
		public String getTitle()
		{
			// Null until a query is built and kept. For GET the title is the full URL with the
			// query; for other methods it is only the base URL.
			if(queryString == null)
				return null;
			else if("get".equalsIgnoreCase(method))
				return (urlData + queryString);
			else{
				return urlData;
			}
		}

		@Override
		public void clear()
		{
			// Nothing is reset; focus just moves to the link.
			urlView.requestFocus();
		}
}
