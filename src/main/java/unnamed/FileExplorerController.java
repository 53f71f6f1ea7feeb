/*
 * Coordinates two file panes, one optional text-editor session, a clipboard and the persisted
 * settings, and reports every result and error back through the elneNor object. Slots 0 and 1
 * index fileSystems and siteConfigs in parallel, and slot -1 stands for editSession, which is also
 * used as a FileSystem so that files are loaded into and saved out of the editor by the same copy
 * routine. Public methods mostly wrap their work in a Task that is submitted to taskQueue with a
 * progress view, or in a new Thread through startAction and runCipher; the task then calls the
 * private helpers such as changeDir, copyFiles, deleteFiles and refreshSlot. Settings are read in
 * the constructor before the registration check uses them, are written back after most changes,
 * and close must be called to save them and release both slots and the editor.
 */
package unnamed;

import elnenor.ElneNor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bu klass dasturni asosiy qismi, GUIdan foydalanuvchi amal bo'yicha
 * muxim ma'lumotlarni oladi va unga amal berib, fayl tizimlarini ishga tushiradi, xatoliklarni aniqlaydi
 * va unga mos ravishda ekranga xabar beradi. Asosiy atributlari fayl tizimining massivi.
 * Bu massiv hamisha faqat 2 ta fayl tizimini joylashtiradi.
 **/
public final class FileExplorerController {

    /**
     * The UI object; all prompts, messages, pane refreshes and progress views come from it, and
     * close disposes it last.
     */
    private ElneNor elneNor = null;
    /**
     * Loaded from "FtpModel.ini" by the constructor and replaced as a whole by setSettings; editor
     * sessions are given this object when they are created.
     */
    public SaveData settings = new SaveData();
    /**
     * Exactly two pane slots; a null element means that pane has nothing open, and copyTo always
     * treats the other index as the destination.
     */
    private FileSystem[] fileSystems = new FileSystem[2];
    /**
     * Kept in step with fileSystems: set when a slot is opened and cleared with it in resetSlot.
     * goUp and changeBaseDir require it to be non-null, and action 5 writes the new base directory
     * into it.
     */
    private Options[] siteConfigs = new Options[2];
    private TaskQueue taskQueue = null;
    /**
     * Passed to every new Connection; 45000 ms is 45 seconds.
     */
    private int timeoutMillis = 45000;

    /**
     * Set only by checkRegistration and showRegistrationDialog; showNagIfDue acts only while it is
     * false, and showAbout chooses its text by it.
     */
    private boolean unregistered = false;

    /**
     * Set by startSearch and cleared in the finally block of action 7, so a second search request
     * is ignored while one is running.
     */
    private boolean busy = false;

    /**
     * The clipboard is the three fields together; clipboardIndex -1 means it is empty, and
     * resetSlot clears all three when their slot is closed.
     */
    private FileEntry[] clipboardFiles = null;
    /**
     * The directory of the source slot at copy time, passed on as the source directory when
     * pasting, so entries resolve there even if the pane has moved.
     */
    private String clipboardDir = null;
    private int clipboardIndex = -1;

    /**
     * The editor session, addressed as slot -1; it is the destination when a file is opened and
     * the source when it is saved.
     */
    private WriteHandler editSession = null;

    /**
     * Set when the settings file cannot be read; showAbout adds an extra hint the first time it
     * runs afterwards and then clears it.
     */
    private boolean configLoadFailed = false;

    // konstruktor
    public FileExplorerController(ElneNor elneNor) {
        this.elneNor = elneNor;
        taskQueue = new TaskQueue();
        // loadSettings must come before checkRegistration, which reads settings.savedTime and
        // settings.createdTime.
        loadSettings();
        checkRegistration();
        fileSystems[0] = null;
        fileSystems[1] = null;
        siteConfigs[0] = null;
        siteConfigs[1] = null;
    }

    // destroy
    public final void close() {
        // Settings are saved before the slots are released, and elneNor is disposed last, because
        // resetSlot still calls elneNor.clearPane for each slot.
        saveSettings();
        resetSlot(0);
        resetSlot(1);
        // Slot -1 releases the editor session instead of a pane.
        resetSlot(-1);
        elneNor.dispose();
    }

    // Agar FileSystem ochiq bo'lsa uni yopib tashlaydi.
    // Slot -1 tahrirlash sessiyasini bildiradi; shu slotga tegishli clipboard ham tozalanadi.
    private void resetSlot(int slot) {
        // Because clipboardIndex is -1 when the clipboard is empty, resetSlot(-1) also passes this
        // test, which is harmless as the fields are already cleared then.
        if (slot == clipboardIndex) {
            clipboardFiles = null;
            clipboardDir = null;
            clipboardIndex = -1;
        }
        if (slot == -1) {
            if (editSession != null) {
                editSession.release();
                editSession = null;
            }
        } else if (fileSystems[slot] != null) {
            fileSystems[slot].release();
            fileSystems[slot] = null;
            siteConfigs[slot] = null;
        }
        // The pane is cleared in every case, including slot -1 and slots that held nothing.
        elneNor.clearPane(slot);

    }

    // fileSystemlar ro'yxatini ekranga bosib chiqaradi. Exception ro'y bersa chaqiruvchiga uzatiladi.
    private void refreshSlot(int slot, boolean reload) throws CryptoException, FileException {
        // Slot -1 has no pane to list, so only the garbage collection hint runs for it.
        if (slot != -1) {
            if (fileSystems[slot] != null) {
                // The listing honours settings.showHidden; reload is passed through, so callers
                // ask for a fresh listing after copies and explicit reloads and a cached one
                // otherwise.
                elneNor.refreshFileSystem(slot, fileSystems[slot].listFiles(reload, settings.showHidden), fileSystems[slot].getTypeName());
            } else {
                // A null list and null type name make the pane show that nothing is open.
                elneNor.refreshFileSystem(slot, null, null);
            }
        }
        System.gc();
    }

    public final void changeDir(int slot, String name, boolean append) {
        // Nothing happens when the slot is closed, so callers need not check first.
        if (fileSystems[slot] == null) {
            return;
        }
        try {
            // The inner try catches only crypto errors from the directory change, so such an error
            // is shown and the pane is still refreshed; errors from the refresh go to the outer
            // handlers.
            try {
                // An empty name changes nothing, but the pane is still refreshed.
                if (name.length() > 0) {
                    fileSystems[slot].changeDir(name, append);
                }
            } catch (CryptoException cryptoError) {
                elneNor.showError(cryptoError.getMessage());
            }
            refreshSlot(slot, false);
            return;
        } catch (CryptoException cryptoError) {
            elneNor.showError(cryptoError.getMessage());
            return;
        } catch (FileException fileError) {
            elneNor.showError(fileError.getMessage());
            resetSlot(slot);
            try {
                refreshSlot(slot, false);
                return;
            } catch (FileException fileError2) {
                return;
            } catch (CryptoException cryptoError2) {
                return;
            }
        }
    }

    /**
     * The type 2 and the size are copied from the original. The name is "Nusxalash_<name>" first,
     * then "Nusxalash1_<name>", "Nusxalash2_<name>" and so on until dst has no such entry. For
     * example, with Nusxalash_a.txt already present the result is Nusxalash1_a.txt.
     */
    private FileEntry makeCopyName(FileEntry original, FileSystem fileSystem) {
        FileEntry copy;
        (copy = new FileEntry(original.name, (byte) 2)).size = original.size;
        copy.name = new StringBuffer().append("Nusxalash").append('_').append(original.name).toString();
        int counter = 1;
        // Each pass tries the next numbered name, so the loop ends at the first name dst does not
        // have.
        while (fileSystem.exists(copy)) {
            copy.name = new StringBuffer().append("Nusxalash").append(counter).append('_').append(original.name).toString();
            counter++;
        }
        return copy;
    }

    /**
     * Copies each entry from src to dst, optionally through a CopyPolicy that renames and
     * transforms data, and drives the progress handle. On a crypto or file error it closes the
     * open sink, deletes the partly written target, shows the message and throws
     * InterruptedException, which the copy task treats as a stop and answers by refreshing or
     * closing the destination. Cancellation arriving as InterruptedException gets the same
     * cleanup. The progress handle is completed on every path, including unchecked errors caught
     * by the outer Throwable handler.
     */
    public final void copyFiles(FileSystem src, FileSystem dst, FileEntry[] entries, ProgressHandle handle, String sourceDir, CopyPolicy policy) throws InterruptedException {
        boolean progressStarted = false;
        OutputSink sink = null;
        FileEntry target = null;
        try {
            try {
                if (policy != null) {
                    // begin runs once before any entry, so a policy starts fresh for each batch.
                    policy.begin();
                }
                for (int i = 0; i < entries.length; i++) {
                    // Cleanup on an error deletes only this entry's own target.
                    target = null;
                    // The source entry is resolved against sourceDir to read its current size,
                    // which is given to the handle together with 1024 and "Kb" as the unit.
                    handle.setWorkingProgress(src.resolveFile(entries[i], sourceDir).size, 1024L, "Kb");
                    handle.setProgressMessage(0L, entries[i].name);
                    // reset is called only once, after the first entry has set its size and name,
                    // so the handle is not restarted for every file.
                    if (!progressStarted) {
                        handle.reset();
                        progressStarted = true;
                    }
                    boolean proceed = true;
                    if (policy == null) {
                        target = entries[i];
                    } else {
                        // The policy may give the written file another name than the source entry,
                        // and all collision checks below use that mapped name.
                        target = policy.mapFileName(entries[i]);
                    }
                    if (dst.exists(target)) {
                        // For a destination with type name "Boshga (C,E)", a clash without a
                        // policy gets a fresh "Nusxalash" name, and with a policy the existing
                        // file is written over without asking. Any other destination asks the
                        // user, and a refusal skips only this entry.
                        if (dst.getTypeName() == "Boshga (C,E)") {
                            if (policy == null) {
                                target = makeCopyName(target, dst);
                            }
                        } else if (!elneNor.confirm(new StringBuffer().append("Faylni ustiga qo'shasizmi?\n").append(target.name).toString())) {
                            proceed = false;
                        }
                    }
                    if (proceed) {
                        if (policy != null) {
                            // deferWrite decides where the policy acts: when true it is handed to
                            // src.writeTo, when false it is handed to dst.open, and only one of
                            // the two ever receives it.
                            if (policy.deferWrite()) {
                                sink = dst.open(target, true, null);
                                src.writeTo(entries[i], sink, handle, sourceDir, policy);
                            } else {
                                sink = dst.open(target, true, policy);
                                src.writeTo(entries[i], sink, handle, sourceDir, null);
                            }
                        } else {
                            sink = dst.open(target, true, null);
                            src.writeTo(entries[i], sink, handle, sourceDir, null);
                        }
                        // The sink is nulled after closing so the error handlers do not close it a
                        // second time.
                        sink.close();
                        sink = null;
                        // When a policy transforms files inside one file system, as packFiles and
                        // encryptFiles do, the source entry is deleted once its transformed copy
                        // has been written.
                        if (policy != null && src == dst) {
                            src.deleteFile(entries[i]);
                        }
                    }
                }
                // When the destination reports the type name "Yozish" and an editor session
                // exists, the text just loaded into the session is shown in the editor.
                if (dst.getTypeName().equals("Yozish") && editSession != null) {
                    elneNor.showTextEditor(editSession.text, editSession.file.name, false);
                }
            } catch (CryptoException cryptoError) {
                try {
                    if (sink != null) {
                        sink.close();
                    }
                    if (target != null) {
                        dst.deleteFile(target);
                    }
                } catch (FileException | CryptoException e) {
                }
                elneNor.showError(cryptoError.getMessage());
                // Errors are turned into InterruptedException so the copy task's single
                // interrupted path refreshes or closes the destination.
                throw new InterruptedException();
            } catch (FileException fileError) {
                try {
                    if (sink != null) {
                        sink.close();
                    }
                    if (target != null) {
                        dst.deleteFile(target);
                    }
                } catch (FileException | CryptoException e) {
                }
                elneNor.showError(fileError.getMessage());
                throw new InterruptedException();
            } catch (InterruptedException e) {
                try {
                    if (sink != null) {
                        sink.close();
                    }
                    if (target != null) {
                        dst.deleteFile(target);
                    }
                } catch (FileException | CryptoException e1) {
                }
                throw e;
            }
        } catch (Throwable e) {
            try {
                handle.complete();
            } catch (InterruptedException e1) {
            }
            throw e;
        }
        try {
            handle.complete();
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    public final void connect(ConnectionProfile site, int slot) {
        try {
            // The slot is reset first so the previous file system is released before the new
            // connection is made.
            resetSlot(slot);
            // The connection uses the shared timeout, the anonymous password and the cache size
            // from settings; any failure while connecting leads to the handlers below, which reset
            // the slot again so it is never left half open.
            Connection conn = new Connection(site, timeoutMillis, getAnonymousPassword(), settings.cacheSize);
            fileSystems[slot] = conn;
            siteConfigs[slot] = site;
            refreshSlot(slot, false);
            return;
        } catch (FileException fileError) {
            elneNor.showError(fileError.getMessage());
            resetSlot(slot);
            return;
        } catch (CryptoException cryptoError) {
            elneNor.showError(cryptoError.getMessage());
            resetSlot(slot);
            return;
        } catch (Exception e) {
            // Unexpected exceptions also print their stack trace before the message is shown.
            e.printStackTrace();
            elneNor.showError(e.getMessage());
            resetSlot(slot);
            return;
        }
    }

    private void openLocalFileSystem(int slot) {
        try {
            // The local file system is rooted at settings.options.baseDir and is built before the
            // slot is reset; on failure the handlers reset the slot anyway.
            ConfigStore localFs = new ConfigStore(settings.options.baseDir);
            resetSlot(slot);
            fileSystems[slot] = localFs;
            // settings.options itself becomes the slot's config, so action 5 on this slot changes
            // the base directory saved in settings.
            siteConfigs[slot] = settings.options;
            refreshSlot(slot, false);
            return;
        } catch (CryptoException cryptoError) {
            elneNor.showError(cryptoError.getMessage());
            resetSlot(slot);
            return;
        } catch (FileException fileError) {
            elneNor.showError(fileError.getMessage());
            resetSlot(slot);
            return;
        }
    }

    private void reportClosedFileSystem(int slot) {
        elneNor.showError("Dostupni ochish sistemasi yopiq!");
        // Reports the error and then disconnects, which resets the slot and redraws its pane.
        disconnect(slot);
    }

    public final void disconnect(int slot) {
        try {
            resetSlot(slot);
            // Slot -1 only releases the editor session, since there is no pane to redraw.
            if (slot != -1) {
                refreshSlot(slot, false);
            }
            return;
        } catch (CryptoException cryptoError) {
            return;
        } catch (FileException fileError) {
            return;
        } catch (SecurityException e) {
            return;
        }
    }

    // bu metod tanlangan fayllarni foydalanuvchi tasdiqlagandan keyin o'chirish uchun ishlatiladi.
    public final void deleteFiles(FileEntry[] entries, int slot) {
        try {
            // Becomes true after the first successful delete, so the pane is redrawn only when
            // something was deleted.
            boolean deleted = false;
            String message;
            // One entry is named in the prompt; several are counted, for example "O'chirildi! 3
            // Fayl".
            if (entries.length == 1) {
                message = new StringBuffer().append("O'chirish: ").append(entries[0].name).toString();
            } else {
                message = new StringBuffer().append("O'chirildi! ").append(entries.length).append(" Fayl").toString();
            }
            if (elneNor.confirm(message)) {
                for (int i = 0; i < entries.length; i++) {
                    // Deletion stops at the first failing entry: the entries after it are kept,
                    // the error is shown, and the pane is not refreshed.
                    fileSystems[slot].deleteFile(entries[i]);
                    deleted = true;
                }
            }
            if (deleted) {
                refreshSlot(slot, false);
            }
            return;
        } catch (CryptoException cryptoError) {
            elneNor.showError(cryptoError.getMessage());
            return;
        } catch (FileException fileError) {
            elneNor.showError(fileError.getMessage());
            return;
        }
    }

    public final FileEntry findEntry(FileEntry entry, int slot) {
        // The entry is resolved with a null directory, meaning the slot's current directory as far
        // as this code passes it.
        return fileSystems[slot].resolveFile(entry, null);
    }

    public final long getFreeSpace(int slot) {
        if (fileSystems[slot] != null) {
            return fileSystems[slot].getFreeSpace();
        }
        // -1 signals that the slot has no file system open.
        return -1L;
    }

    // sozlamalarni yozish
    private void saveSettings() {
        try {
            // The settings are written to "FtpModel.ini" through ConfigStore; any write failure is
            // dropped without a message.
            DataOutput output = ConfigStore.openOutput("FtpModel.ini");
            settings.writeTo(output);
            ConfigStore.closeOutput(output, "FtpModel.ini");
            return;
        } catch (FileException fileError) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    // sozlamalarni o'qish
    private void loadSettings() {
        try {
            DataInput input = ConfigStore.openInput("FtpModel.ini");
            settings.readFrom(input);
            ConfigStore.closeInput(input, "FtpModel.ini");
            return;
        } catch (FileException fileError) {
            // On a failed read the settings keep the defaults of the new SaveData object; on a
            // persistent platform the static defaultFtpMode is also set to 0.
            if (Platform.isPersistent()) {
                SaveData.defaultFtpMode = 0;
            }
            // Marks the failure so showAbout can add its hint once.
            configLoadFailed = true;
            return;
        } catch (IOException e) {
            if (Platform.isPersistent()) {
                SaveData.defaultFtpMode = 0;
            }
            configLoadFailed = true;
            return;
        }
    }

    // registratsiya kalitini tekshiradi; hozirgi ko'rinishida har doim false qaytaradi
    private boolean isValidKey(long key) {
        // Negative keys are rejected before any bit tests.
        if (key < 0L) {
            return false;
        }
        long mixed;
        long top;
        if (((top = (mixed = key ^ 0x110101L) >> 48) & 0x2000L) != 8192L) {
            return false;
        }
        if ((top & 0x4000L) != 0L) {
            return false;
        }
        long scratch1 = 0L;
        long scratch2 = 0L;
        long scratch3 = 0L;
        long scratch4 = 0L;
        long scratch5 = 0L;
        long scratch6 = 0L;
        long scratch7 = 0L;
        long scratch8 = 0L;
        long scratch9 = 0L;
        long scratch10 = 0L;
        long scratch11 = 0L;
        return false;
    }

    // register jarayonida ekranga qanday xabar berish
    private void checkRegistration() {
        // A valid saved key lets an earlier stamp from ConfigStore lower createdTime, then checks
        // the trial days and shows the about box; any other key only sets unregistered.
        if (isValidKey(settings.savedTime)) {
            long stamp;
            if ((stamp = ConfigStore.computeStamp(settings)) < settings.createdTime) {
                settings.createdTime = stamp;
            }
            unregistered = false;
            long trialLeft;
            // When no trial days remain the settings are marked read-only and saved at once.
            if ((trialLeft = trialDaysLeft()) <= 0L) {
                settings.readOnly = true;
                saveSettings();
            }
            showAbout();
            return;
        }
        unregistered = true;
    }

    private long trialDaysLeft() {
        long now;
        long daysLeft;
        // Days left are 20 minus the whole days since createdTime. For example, 5.5 days ago gives
        // 475200000 / 86400000 = 5, so 15 days left. Results below 1 or above 22 become 0; above
        // 22 happens when createdTime lies three or more whole days in the future, for example 3
        // days ahead gives 20 + 3 = 23. A read-only setting also gives 0.
        if ((daysLeft = 20L - ((now = System.currentTimeMillis()) - settings.createdTime) / 86400000L) < 1L || daysLeft > 22L || settings.readOnly) {
            daysLeft = 0L;
        }
        return daysLeft;
    }

    private void showNagIfDue() {
        // settings.position is a persisted counter: calls see 0, 1, 2 and 3 and only increment it,
        // and the fifth call sees 4, shows the screen and resets it to 0.
        if (!unregistered && settings.position++ >= 4L) {
            settings.position = 0;
            // The nag screen is shown with 10000 as its second argument.
            elneNor.showNagScreen("Bu bet :-)", 10000L);
        }
    }

    // faylni o'qib oladi
    public final StringBuffer readResource(String name) {
        InputStream stream = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // fayl ochiq bo'lsa
            if ((stream = getClass().getResourceAsStream(name)) != null) {
                byte[] bs = new byte[1024];
                for (int read = stream.read(bs); read != -1; read = stream.read(bs)) {
                    // Each chunk of up to 1024 bytes is turned into a String with the platform
                    // default charset and appended.
                    buffer.append(new String(bs, 0, read));
                }
                stream.close();
            }
        } catch (IOException e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e1) {
            }
        }
        return buffer;
    }

    public final String getAnonymousPassword() {
        return settings.anonymousPassword;
    }

    private void runTaskFor(Task task, int indexFs) {
        // Tasks for a closed slot are dropped without any message.
        if (fileSystems[indexFs] == null) {
            return;
        } else {
            runTask(task);
        }
    }

    private void runTask(Task task) {
        try {
            // The task is submitted with the progress view from getProgressView(false); a
            // TaskException from submitting or running it is dropped.
            ProgressHandle handle = taskQueue.submit(task, elneNor.getProgressView(false));
            taskQueue.execute(handle);
            return;
        } catch (TaskException taskError) {
            return;
        }
    }

    public final void setProgressView(ProgressHelper view) {
        taskQueue.setView(view);
    }

    // the cancel key of the progress bar: the task shown on that view stops at its next step
    public final void cancelProgress(ProgressHelper view) {
        taskQueue.cancel(view);
    }

    public final void copyTo(int src, FileEntry[] files) {
        // Any source other than 0 copies into slot 0; source 0 copies into slot 1.
        int other = src == 0 ? 1 : 0;
        copyOrMove(fileSystems[src], fileSystems[other], files, null, null);
    }

    private void copyOrMove(final FileSystem src, final FileSystem dst, final FileEntry[] entries, final String sourceDir, final CopyPolicy copyPolicy) {
        // An empty selection or a missing destination starts no task.
        if (entries.length == 0) {
            return;
        } else {
            if (dst == null) {
                return;
            } else {
                Task task = new Task() {
                    private final FileExplorerController controller;
                    private final FileSystem targetFs;
                    private final FileSystem sourceFs;
                    private final FileEntry[] files;
                    private final String name;
                    private final CopyPolicy policy;

                    {
                        controller = FileExplorerController.this;
                        targetFs = dst;
                        sourceFs = src;
                        files = entries;
                        name = sourceDir;
                        policy = copyPolicy;
                    }

                    public final void run(ProgressHandle handle) {
                        int targetIndex = -1;
                        int sourceIndex = -1;
                        try {
                            // Finds each side's slot by identity; the editor session is not in
                            // fileSystems, so an editor side keeps index -1.
                            controller.showNagIfDue();
                            for (int index = 0; index <= controller.fileSystems.length - 1; index++) {
                                if (controller.fileSystems[index] == targetFs) {
                                    targetIndex = index;
                                }
                            }
                            for (int index = 0; index <= controller.fileSystems.length - 1; index++) {
                                if (controller.fileSystems[index] == sourceFs) {
                                    sourceIndex = index;
                                }
                            }
                            controller.copyFiles(sourceFs, targetFs, files, handle, name, policy);
                            // The destination is refreshed with reload true so the new files
                            // appear in its listing.
                            controller.refreshSlot(targetIndex, true);
                            return;
                        } catch (InterruptedException e) {
                            try {
                                // When the destination is not a pane, as when loading into the
                                // editor, index -1 makes resetSlot release the editor session
                                // after a stopped copy; a pane destination is refreshed instead.
                                if (targetIndex == -1) {
                                    controller.resetSlot(targetIndex);
                                    return;
                                }
                                controller.refreshSlot(targetIndex, true);
                                return;
                            } catch (FileException | CryptoException e1) {
                                return;
                            }
                        } catch (FileException fileError) {
                            controller.elneNor.showError(fileError.getMessage());
                            return;
                        } catch (CryptoException cryptoError) {
                            controller.elneNor.showError(cryptoError.getMessage());
                        } catch (SecurityException e) {
                            // A security error reports the file system as closed and disconnects
                            // the destination slot.
                            controller.reportClosedFileSystem(targetIndex);
                            if (sourceIndex != targetIndex) {
                                controller.disconnect(targetIndex);
                            }
                            return;
                        }
                        return;
                    }
                };
                try {
                    // Copies are submitted with the progress view from getProgressView(true),
                    // unlike the other tasks.
                    ProgressHandle handle = taskQueue.submit(task, elneNor.getProgressView(true));
                    taskQueue.execute(handle);
                    return;
                } catch (TaskException taskError) {
                    return;
                }
            }
        }
    }

    /**
     * Splits the '#'-separated encoding property into choices after the fixed first entry "Jim
     * turing!". For example, "UTF-8#KOI8-R" counts one '#', giving 3 slots: "Jim turing!", "UTF-8"
     * and "KOI8-R". A null or empty property gives only the first entry.
     */
    public final String[] getEncodingOptions() {
        String encodingProperty = elneNor.getEncodingProperty();
        int count = 1;
        if (encodingProperty != null && encodingProperty.length() != 0) {
            count = 2;
            for (int i = 0; i <= encodingProperty.length() - 1; i++) {
                if (encodingProperty.charAt(i) == '#') {
                    count++;
                }
            }
        }
        String[] options;
        (options = new String[count])[0] = "Jim turing!";
        if (encodingProperty != null) {
            int start = 0;
            int part = 1;
            int length = encodingProperty.length();
            for (int i = 0; i <= length - 1; i++) {
                if (encodingProperty.charAt(i) == '#') {
                    options[part] = encodingProperty.substring(start, i);
                    start = i + 1;
                    part++;
                }
                // The text after the last '#' is stored on the final character, so a trailing '#'
                // yields an empty last entry, as "A#" gives "A" and "".
                if (i == length - 1) {
                    options[part] = encodingProperty.substring(start);
                }
            }
        }
        return options;
    }

    public final void applyEditorSettings(boolean editorGrid, String encoding, int maxSizeKb) {
        try {
            // The limit allows up to 999 KB: 999 * 1024 = 1022976 passes, while 1000 * 1024 =
            // 1024000 is refused with a message.
            if (maxSizeKb * 1024 < 1022977) {
                if (!encoding.equals("Jim turing!")) {
                    // kodirovka qo'llab-quvvatlanmasa exception chiqaradi
                    encoding.getBytes(encoding);
                }
                settings.maxFileSize = maxSizeKb * 1024;
                settings.encoding = encoding;
                settings.editorGrid = editorGrid;
                saveSettings();
            } else {
                elneNor.showError("Eng yuqori razmer juda katta. Eng yuqori razmer juda kichik 999 Kb");
            }
            return;
        } catch (Exception e) {
            elneNor.showError("O'rnatilishga kirib bo'lmaydi.");
            return;
        }
    }

    public final void saveSite(ConnectionProfile site, boolean remove) {
        if (remove) {
            // Either way the site list is saved right away.
            settings.removeEntry(site);
        } else {
            settings.addEntry(site);
        }
        saveSettings();
    }

    /**
     * Runs one editor or settings action on a new thread. The action codes are: 1 edit selection,
     * 2 save, 3 save as, 6 save as encrypted, 4 close editor, 5 set base dir, 7 search. The text
     * argument is not used. Whatever happens, a search clears busy in the finally block.
     */
    private void startAction(byte action, int index, int extra, String text) {
        new Thread() {
            private final byte actionCode;
            private final int slot;
            private final int mode;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                actionCode = action;
                slot = index;
                mode = extra;
            }

            public final void run() {
                try {
                    // Action 1 uses slot and mode as the start and end of the selection; cancelled
                    // input or unchanged text leaves the document as it is, otherwise the
                    // selection is replaced and the editor redrawn with the returned buffer.
                    if (this.actionCode == 1) {
                        int start = this.slot;
                        int end = this.mode;
                        String selected = controller.editSession.getSubstring(start, end);
                        String inputText;
                        if ((inputText = controller.elneNor.getInputText(controller.editSession.file.name, selected, false)) == null) {
                            return;
                        }
                        if (!inputText.equals(selected)) {
                            StringBuffer buffer = controller.editSession.replaceText(inputText, start, end);
                            controller.elneNor.showTextEditor(buffer, controller.editSession.file.name, false);
                        }
                        return;
                    }

                    // Actions 2, 3 and 6 save the editor text into the pane slot given as slot;
                    // only 3 and 6 ask for a new name, and a cancelled or empty name aborts.
                    if (this.actionCode == 2 || this.actionCode == 3 || this.actionCode == 6) {
                        int fsSlot = this.slot;
                        FileEntry target;
                        if (this.actionCode != 3 && this.actionCode != 6) {
                            target = controller.editSession.file;
                        } else {
                            String inputText;
                            if ((inputText = controller.elneNor.getInputText("Saqlash qayerga", controller.editSession.file.name, false)) == null) {
                                return;
                            }
                            if (inputText.length() == 0) {
                                return;
                            }
                            (target = new FileEntry(inputText, (byte) 2)).size = controller.editSession.file.size;
                        }
                        FileEntry savedEntry;
                        (savedEntry = new FileEntry(target.name, (byte) 2)).size = target.size;
                        if (controller.editSession.outputFilter != null) {
                            // The filter is reset so it starts clean for this save.
                            controller.editSession.outputFilter.reset();
                            target = controller.editSession.outputFilter.mapFileName(target);
                        }
                        // An existing file is kept as name plus ".BAK", for example notes.txt
                        // becomes notes.txt.BAK, after any older backup of that name is deleted.
                        FileEntry backup = new FileEntry(new StringBuffer().append(target.name).append(".BAK").toString(), (byte) 2);
                        controller.elneNor.getProgressView(false).reset();
                        if (controller.fileSystems[fsSlot].exists(target)) {
                            if (controller.fileSystems[fsSlot].exists(backup)) {
                                controller.fileSystems[fsSlot].deleteFile(backup);
                            }
                            controller.fileSystems[fsSlot].renameFile(target, backup.name);
                        }

                        controller.elneNor.getProgressView(false).complete();
                        FileEntry[] savedEntries = {savedEntry};
                        // The session is pointed at the saved entry and slot, so later saves and
                        // the editor title use them.
                        controller.editSession.setFileAndSystem(savedEntry, controller.fileSystems[fsSlot]);

                        // Action 6 without an output filter goes through runCipher, which asks for
                        // a password and encrypts; every other save copies the session into the
                        // slot through its output filter, which may be null.
                        if (controller.editSession.outputFilter == null && this.actionCode == 6) {
                            controller.runCipher(true, savedEntries, controller.editSession, controller.fileSystems[fsSlot]);
                        } else {
                            controller.copyOrMove(controller.editSession, controller.fileSystems[fsSlot], savedEntries, null, controller.editSession.outputFilter);
                        }
                        controller.elneNor.showTextEditor(null, controller.editSession.file.name, true);
                        return;
                    }

                    // Action 4 asks before discarding unsaved changes, saves settings, including
                    // the full-screen flag set by closeEditor, and releases the session;
                    // editSession is cleared even when no session was open.
                    if (this.actionCode == 4) {
                        if (controller.editSession != null) {
                            if (controller.editSession.dirty && !controller.elneNor.confirm("Fayl o'zgartirishlarni saqlamasdan chiqasizmi?")) {
                                return;
                            }
                            controller.saveSettings();
                            controller.editSession.release();
                            controller.elneNor.closeTextEditor();
                        }
                        controller.editSession = null;
                        System.gc();
                        return;
                    }

                    // Action 5 shows the slot's current path and, once confirmed, stores it as the
                    // base directory of the slot's config and saves settings.
                    if (this.actionCode == 5) {
                        int fsSlot = this.slot;
                        String path = controller.fileSystems[fsSlot].getPath();
                        if (controller.elneNor.confirm(new StringBuffer().append("Bosh papkani sozlash:\n").append(path).toString())) {
                            controller.siteConfigs[fsSlot].baseDir = controller.fileSystems[fsSlot].getPath();
                            controller.saveSettings();
                        }
                        return;
                    }

                    if (this.actionCode == 7) {
                        String query = null;
                        boolean reuseText = true;
                        boolean forward = true;
                        // slot 0 asks for a new query. slot 1 reuses the previous one, passed as
                        // null. mode 1 searches backward.
                        if (this.slot == 0) {
                            query = controller.elneNor.getInputText("Izlash", "", false);
                            reuseText = false;
                            if (query == null) {
                                return;
                            }
                        }
                        if (this.mode == 1) {
                            forward = false;
                        }

                        // The progress view is reset and completed around the search, as around
                        // the backup rename in a save.
                        controller.elneNor.getProgressView(false).reset();
                        controller.elneNor.findText(query, reuseText, forward);
                        controller.elneNor.getProgressView(false).complete();
                        System.gc();
                    }
                    return;
                } catch (CryptoException cryptoError) {
                    controller.elneNor.getProgressView(false).complete();
                    controller.elneNor.showError(cryptoError.getMessage());
                    System.gc();
                    return;
                } catch (FileException fileError) {
                    controller.elneNor.getProgressView(false).complete();
                    controller.elneNor.showError(fileError.getMessage());
                    System.gc();
                    return;
                } catch (SecurityException e) {
                    // A security error inside an action closes the editor session through slot -1.
                    controller.reportClosedFileSystem(-1);
                    return;
                } finally {
                    if (this.actionCode == 7) {
                        controller.busy = false;
                    }
                }
            }
        }.start();
    }

    // tanlangan faylni qayta nomlash
    public final void renameEntry(final FileEntry fileEntry, final int indexFs) {
        runTaskFor(new Task() {
            private final FileEntry entry;
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                entry = fileEntry;
                slot = indexFs;
            }

            public final void run(ProgressHandle handle) {
                try {
                    handle.reset();
                    String currentName;
                    // A trailing "/" is removed before the name is offered for editing, so "docs/"
                    // is shown as "docs".
                    if ((currentName = entry.name).endsWith("/")) {
                        currentName = currentName.substring(0, currentName.length() - 1);
                    }
                    String inputText;
                    // A cancelled or empty answer renames nothing and leaves the pane as it is.
                    if ((inputText = controller.elneNor.getInputText("Nomlash", currentName, false)) != null && inputText.length() != 0) {
                        controller.fileSystems[slot].renameFile(entry, inputText);
                        controller.refreshSlot(slot, false);
                    }
                } catch (CryptoException cryptoError) {
                    controller.elneNor.showError(cryptoError.getMessage());
                } catch (FileException fileError) {
                    controller.elneNor.showError(fileError.getMessage());
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }, indexFs);
    }

    // open the file in the editor.
    public final void openFile(FileEntry fileEntry, int indexFs) {
        // Directories are refused before a session is created.
        if (fileEntry.isDirectory()) {
            elneNor.showError("Papkani ochish mumkin emas.");
            return;
        }

        // A new session replaces editSession and is bound to the file's slot, where later saves
        // go.
        editSession = new WriteHandler(fileEntry, fileSystems[indexFs], settings);
        FileEntry[] entries = {fileEntry};
        // Protected files are loaded through runCipher, which asks for a password and decrypts;
        // other files are copied into the session as the destination, which then shows their text.
        if (EncryptedStream.isProtectedFile(fileEntry)) {
            runCipher(false, new FileEntry[]{fileEntry}, fileSystems[indexFs], editSession);
            return;
        }
        copyOrMove(fileSystems[indexFs], editSession, entries, null, null);
    }

    public final void closeEditor(boolean fullScreen) {
        // The editor's full-screen flag is stored, then action 4 closes the editor.
        settings.fullScreen = fullScreen;
        startAction((byte) 4, 0, 0, null);
    }

    public final void startSearch(boolean keepText, boolean forward) {
        // Returns at once while a search is running; busy is cleared by action 7 when it ends.
        if (busy) {
            return;
        }
        busy = true;
        int index = 0;
        // Index 1 reuses the previous search text and mode 1 searches backward, as action 7
        // expects.
        if (keepText) {
            index = 1;
        }
        int mode = 0;
        if (!forward) {
            mode = 1;
        }
        startAction((byte) 7, index, mode, null);
    }

    // tanlangan fayllarni fon vazifasida o'chiradi
    public final void deleteSelected(final FileEntry[] entries, final int index) {
        runTaskFor(new Task() {
            private final FileEntry[] files;
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                files = entries;
                slot = index;
            }

            public final void run(ProgressHandle handle) {
                try {
                    handle.reset();
                    // deleteFiles asks for confirmation itself and reports its own errors.
                    controller.deleteFiles(files, slot);
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }, index);
    }

    public final void changeDirAsync(int indexFs, String folderName, boolean appendMode) {
        runTaskFor(new Task() {
            private final int slot;
            private final String name;
            private final boolean append;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                slot = indexFs;
                name = folderName;
                append = appendMode;
            }

            public final void run(ProgressHandle handle) {
                try {
                    // Directory changes count toward the nag screen like copies and connections.
                    controller.showNagIfDue();
                    handle.reset();
                    controller.changeDir(slot, name, append);
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }, indexFs);
    }

    public final void connectAsync(ConnectionProfile site, int indexFs) {
        Task task = new Task() {
            private final ConnectionProfile profile;
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                profile = site;
                slot = indexFs;
            }

            public final void run(ProgressHandle handle) {
                try {
                    controller.showNagIfDue();
                    handle.reset();
                    // connect resets and reports failures itself, so only cancellation and
                    // security errors are handled here.
                    controller.connect(profile, slot);
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        };

        // The task is submitted directly instead of through runTaskFor, because the slot is
        // normally empty before connecting.
        try {
            ProgressHelper progressView = elneNor.getProgressView(false);
            taskQueue.execute(taskQueue.submit(task, progressView));
            return;
        } catch (TaskException taskError) {
            return;
        }
    }

    // yangi papka yaratadi
    public final void newFolder(final int index) {
        runTaskFor(new Task() {
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                slot = index;
            }

            public final void run(ProgressHandle handle) {
                try {
                    handle.reset();
                    String inputText;
                    if ((inputText = controller.elneNor.getInputText("Yangi papka", "", false)) != null && inputText.length() != 0) {
                        // The folder is created in the slot's current directory as far as this
                        // code passes it, and the pane is then refreshed.
                        controller.fileSystems[slot].makeDirectory(inputText);
                        controller.refreshSlot(slot, false);
                    }
                } catch (CryptoException cryptoError) {
                    controller.elneNor.showError(cryptoError.getMessage());
                } catch (FileException fileError) {
                    controller.elneNor.showError(fileError.getMessage());
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }, index);
    }

    // reload the currently selected folder
    public final void reloadFolder(final int index) {
        runTaskFor(new Task() {
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                slot = index;
            }

            public final void run(ProgressHandle handle) {
                try {
                    handle.reset();
                    // reload true asks listFiles for a fresh listing instead of a cached one.
                    controller.refreshSlot(slot, true);
                } catch (CryptoException cryptoError) {
                    controller.elneNor.showError(cryptoError.getMessage());
                } catch (FileException fileError) {
                    controller.elneNor.showError(fileError.getMessage());
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }, index);
    }

    // writes the flags of the properties form to the file

    public final void writeAttributes(final FileEntry fileEntry, final int index) {
        runTaskFor(new Task() {
            private final int slot;
            private final FileEntry entry;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                slot = index;
                entry = fileEntry;
            }

            public final void run(ProgressHandle progressHandle) {
                try {
                    // The slot is checked again because it may have been closed between submission
                    // and run; this task neither resets nor completes the progress handle.
                    if (controller.fileSystems[slot] != null) {
                        controller.fileSystems[slot].writeAttributes(entry);
                    }
                } catch (CryptoException cryptoError) {
                    controller.elneNor.showError(cryptoError.getMessage());
                } catch (FileException fileError) {
                    controller.elneNor.showError(fileError.getMessage());
                }
                System.gc();
            }
        }, index);
    }

    // tanlangan fayllarni clipboardga saqlaydi

    public final void copyToClipboard(FileEntry[] files, int index) {
        // Only a single selected directory is refused; a selection of several entries is stored as
        // it is.
        if (files.length == 1 && files[0].isDirectory()) {
            elneNor.showError("Papkaga nusxalash mumkin emas.");
            return;
        }
        this.clipboardFiles = files;
        // The source directory is recorded now, so paste still resolves the entries there after
        // the pane moves.
        clipboardDir = fileSystems[index].getPath();
        this.clipboardIndex = index;
    }

    // clipboarddagi fayllarni shu slotga nusxalaydi
    public final void pasteFromClipboard(int index) {
        String problem = null;
        if (clipboardFiles == null) {
            problem = "O'shanday.";
        } else if (index == clipboardIndex && !fileSystems[index].getTypeName().equals("Boshga (C,E)")) {
            problem = "FTP orqali nusxalab bo'lmayapti.";
        }
        if (problem == null) {
            // The source is the file system now in the clipboard slot; closing that slot empties
            // the clipboard, so a paste after that reports the empty message instead.
            copyOrMove(fileSystems[clipboardIndex], fileSystems[index], clipboardFiles, clipboardDir, null);
            return;
        }
        elneNor.showError(problem);
    }

    // change current root directory
    public final void changeBaseDir(final int source) {
        // Both a config and an open file system are required before action 5 runs.
        if (siteConfigs[source] == null) {
            return;
        }
        if (fileSystems[source] == null) {
            return;
        }
        startAction((byte) 5, source, 0, null);
    }

    public final void registerIfNeeded() {
        // The dialog is shown only when the settings are marked read-only.
        if (settings.readOnly) {
            showRegistrationDialog();
        }
    }

    public final void showRegistrationDialog() {
        runTask(new Task() {
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
            }

            public final void run(ProgressHandle handle) {
                try {
                    String inputText;

                    // The current code, or an empty text when none is stored, is the default
                    // answer; cancelling returns only while the settings are not read-only.
                    if ((inputText = controller.elneNor.getInputText("Registratsiya kodi", controller.getRegistrationCode(), false)) == null) {
                        if (!controller.settings.readOnly) {
                            return;
                        }
                        controller.elneNor.showError("Registratsiya bo'ldi.", true);
                    }
                    long parseLong = Long.parseLong(inputText);
                    // An accepted key is stored, read-only is cleared, and the settings are saved.
                    if (controller.isValidKey(parseLong)) {
                        controller.settings.savedTime = parseLong;
                        controller.settings.readOnly = false;
                        controller.unregistered = true;
                        controller.saveSettings();
                        controller.elneNor.showInfo("", "Registratsiya bo'ldi.");
                        return;
                    }
                    controller.elneNor.showError("Registratsiya bo'ldi.", controller.settings.readOnly);
                } catch (NumberFormatException e) {
                    // Text that is not a number gets the same message as an invalid key.
                    controller.elneNor.showError("Registratsiya bo'ldi.", controller.settings.readOnly);
                }
            }
        });
    }

    public final void openLocalAsync(final int slotIndex) {
        Task task = new Task() {
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                slot = slotIndex;
            }

            public final void run(ProgressHandle handle) {
                try {
                    handle.reset();
                    controller.openLocalFileSystem(slot);
                } catch (InterruptedException ignored) {
                } catch (SecurityException e) {
                    controller.reportClosedFileSystem(slot);
                    return;
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        };

        // Submitted directly instead of through runTaskFor, since the slot may be empty before the
        // local file system is opened.
        try {
            ProgressHelper progressView = elneNor.getProgressView(false);
            taskQueue.execute(taskQueue.submit(task, progressView));
            return;
        } catch (TaskException taskError) {
            return;
        }
    }

    public final void showHelp() {
        // The help text comes from the bundled resource "help.txt"; a missing resource shows an
        // empty text.
        elneNor.showInfo("Ma'lumot", readResource("help.txt").toString());
    }

    public final void disconnectAsync(int index) {
        runTaskFor(new Task() {
            private final int slot;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                slot = index;
            }

            public final void run(ProgressHandle handle) {
                try {
                    handle.reset();
                    controller.disconnect(slot);
                } catch (InterruptedException ignored) {
                } finally {
                    try {
                        handle.complete();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }, index);
    }

    public final void encryptFiles(boolean encrypt, FileEntry[] entries, int fileSystemNum) {
        // The same slot is both source and destination, so copyFiles deletes each original after
        // its encrypted or decrypted copy is written.
        runCipher(encrypt, entries, fileSystems[fileSystemNum], fileSystems[fileSystemNum]);
    }

    private void runCipher(boolean encrypt, FileEntry[] entries, FileSystem source, FileSystem target) {
        Thread thread = new Thread() {
            private final FileEntry[] files;
            private final boolean encryptMode;
            private final FileSystem sourceFs;
            private final FileSystem targetFs;
            private final FileExplorerController controller;

            {
                controller = FileExplorerController.this;
                files = entries;
                encryptMode = encrypt;
                sourceFs = source;
                targetFs = target;
            }

            public final void run() {
                // A single directory is refused before any password prompt.
                if (files.length == 1 && files[0].isDirectory()) {
                    controller.elneNor.showError("Papkani kodlab bo'lmaydi");
                    return;
                }
                String[] passwords = new String[2];
                String prompt;
                if (encryptMode) {
                    prompt = "Kodlash";
                } else {
                    prompt = "Raqamni oching";
                }
                // The password prompt fills both array elements, and work continues only when it
                // returns false; when encrypting, the two entries must match.
                if (!controller.elneNor.getPassword(prompt, passwords, encryptMode)) {
                    if (encryptMode && !passwords[0].equals(passwords[1])) {
                        controller.elneNor.showError("Parol xato");
                        return;
                    }
                    try {
                        // The EncryptedStream is the CopyPolicy for the copy, so its mapped names
                        // and data transform apply to every file.
                        EncryptedStream cipher = new EncryptedStream(passwords[0], encryptMode);
                        controller.copyOrMove(sourceFs, targetFs, files, null, cipher);
                        return;
                    } catch (CryptoException cryptoError) {
                        controller.elneNor.showError(cryptoError.getMessage());
                        return;
                    }
                }
            }
        };
        // The thread starts only if at least one side, or a null side, is not of a type other than
        // "Boshga (C,E)"; when both sides are present and neither has that type an error is shown
        // instead.
        if (target != null && source != null && source.getTypeName() != "Boshga (C,E)" && target.getTypeName() != "Boshga (C,E)") {
            elneNor.showError("Bu jarayon faqat bosh papkada ishlaydi.");
            return;
        }
        thread.start();
    }

    public final void packFiles(boolean pack, FileEntry[] entries, int slot) {
        // Packing is allowed only on the "Boshga (C,E)" type; with a closed slot the check passes,
        // but copyOrMove then starts nothing because the destination is null.
        if (fileSystems[slot] != null && fileSystems[slot].getTypeName() != "Boshga (C,E)") {
            elneNor.showError("Bu jarayon faqat bosh papkada ishlaydi.");
            return;
        }
        if (entries.length == 1 && entries[0].isDirectory()) {
            elneNor.showError("Bu jarayonda xatolik bor!");
            return;
        }
        // The filter receives the opposite of pack, and source and destination are the same slot,
        // so each original is deleted after its transformed copy is written.
        PackFilter filter = new PackFilter(!pack);
        copyOrMove(fileSystems[slot], fileSystems[slot], entries, null, filter);
    }

    public final void goUp(int indexFs) {
        // Going up is done by changing into ".." through the slot's changeDir. It is only allowed
        // when the slot has a site configuration.
        if (siteConfigs[indexFs] != null) {
            changeDirAsync(indexFs, "..", false);
        }
    }

    public final void showAbout() {
        StringBuffer buffer;
        (buffer = new StringBuffer("MobyExplorer")).append(" ");
        buffer.append("3.0");
        buffer.append("\n");
        buffer.append("By Sample Author");
        buffer.append("\n");
        buffer.append("http://www.explorer-site.example");
        // With unregistered false the remaining trial days are added, and the settings-load hint
        // once; otherwise a fixed line is used.
        if (!unregistered) {
            long daysLeft = trialDaysLeft();
            buffer.append("\nRegistratsiya to'xtatildi.\nKun to'xtatildi: ");
            buffer.append(daysLeft);
            if (configLoadFailed) {
                buffer.append("\nO'chmaslik uchun quyidagilarni bajaring \"Без запроса\". В SonyEricsson меню полномочий - Функции - Полномочия.");
                // The flag is cleared so the hint appears in only one about box.
                configLoadFailed = false;
            }
        } else {
            buffer.append("\nRegistratsiyalangan versiya.");
        }
        elneNor.showAbout(buffer.toString());
    }

    public final void setSettings(SaveData settings) {
        // The new object replaces the old one and is saved at once; the cache size is then applied
        // to both open slots.
        this.settings = settings;
        saveSettings();
        if (fileSystems[0] != null) {
            fileSystems[0].setCacheSize(this.settings.cacheSize);
        }
        if (fileSystems[1] != null) {
            fileSystems[1].setCacheSize(this.settings.cacheSize);
        }
        System.gc();
    }

    private String getRegistrationCode() {
        // -1 means no code is stored, so the prompt then starts empty.
        if (settings.savedTime != -1L) {
            return String.valueOf(settings.savedTime);
        }
        return "";
    }

    public final void editText(int start, int end) {
        // The selection bounds travel in the slot and mode positions of action 1.
        startAction((byte) 1, start, end, null);
    }

    public final void startSave(int slotIndex, boolean saveAs, boolean saveCopy) {
        // Save-as with a copy maps to action 6, plain save-as to 3, and any other case to 2.
        if (saveAs) {
            if (saveCopy) {
                startAction((byte) 6, slotIndex, 0, null);
                return;
            } else {
                startAction((byte) 3, slotIndex, 0, null);
                return;
            }
        }
        startAction((byte) 2, slotIndex, 0, null);
    }

    public final void openEditor(String fileName, int indexFs) {
        // An open slot is required because the session saves into it.
        if (fileSystems[indexFs] == null) {
            elneNor.showError("Ulanmayapti");
            return;
        }
        StringBuffer buffer;
        FileEntry entry;
        // Without a name the editor starts empty as "new_file.txt"; with a name the text is read
        // from the bundled resource of that name, not from the slot.
        if (fileName == null) {
            buffer = new StringBuffer("");
            entry = new FileEntry("new_file.txt", (byte) 2);
        } else {
            buffer = readResource(fileName);
            entry = new FileEntry(fileName, (byte) 2);
        }
        // The new session replaces editSession with the buffer already loaded, and errors while
        // showing it are dropped.
        editSession = new WriteHandler(entry, fileSystems[indexFs], settings, buffer);
        try {
            elneNor.showTextEditor(buffer, entry.name, false);
            return;
        } catch (CryptoException cryptoError) {
            return;
        }
    }
}
