/*
 * Receives a file to attach, either as a File or as a ParcelFileDescriptor, and reports the
 * requirements attached files must meet; only attachFile declares FileNotFoundException.
 */
package ixrerex.core;

import android.os.ParcelFileDescriptor;

import com.ixrerex.sdk.views.IxrerexFileAttacher;

import java.io.File;
import java.io.FileNotFoundException;

public interface FileAttachmentHandler {
    IxrerexFileAttacher.IxrerexFileRequirements getFileRequirements();

    void attachFile(File file) throws FileNotFoundException;

    void attachDescriptor(ParcelFileDescriptor parcelFileDescriptor);
}
