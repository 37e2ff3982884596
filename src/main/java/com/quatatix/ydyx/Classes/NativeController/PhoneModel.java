/*
 * Plain holder for one contact's name and filtered 11-digit mobile number, sent to JS as JSON.
 */
package com.quatatix.ydyx.Classes.NativeController;

public class PhoneModel {
    public String mobile;
    public String name;
}
