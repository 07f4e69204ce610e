/*
 * Holds the emulator's settings and converts BASIC program images to tape output. The constructor
 * first sets defaults under the working directory and keeps copies of them. It then reads a
 * tab-separated settings file line by line and dispatches on the first token: file entries
 * starting with "-", named keywords, and otherwise ROM slot keys. A missing or "//" value restores
 * the saved default, later lines override earlier ones, and after parsing the drive arrays are
 * trimmed to the configured drive count. The static convertBasToCmt checks its input and hands a
 * stream to writeBasicBlocks, which checks the chain of line links while writing a name header
 * block and a data block through a CmtWriter.
 */
package emu.j80;

import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.TimerUnit;
import hal8999.j80.audio.engine.SoundEngine;
import hal8999.j80.render.CrtController;
import hal8999.j80.render.ScreenRenderer;
import hal8999.cmt.CmtWriter;
import hal8999.hardware.OpnaCore;
import hal8999.util.AssemblerException;
import hal8999.util.ChoiceModel;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * The constructor fills in all fields; most keywords set only their own fields, while DRIVE,
 * OPTION and the positional keywords reset a whole group before reading their tokens.
 */
public final class Config {

    public File cmdFile; // j80.cmd(CMD)
    public boolean fullScreen = false;
    public boolean cursorShown = true;

    /**
     * Five positional integers set by WINDOW; the constructor keeps a copy of these starting
     * values and puts one back wherever a WINDOW line leaves its position empty or commented.
     */
    public int windowBounds[] = {-100,0,0,0, 0};
    /**
     * Five positional integers set by SCREEN, all zero until configured, with the same
     * restore-on-missing rule as windowBounds.
     */
    public int screenOptions[] = new int[4+1];
    public String lookAndFeel;
    public int mountMenuFgColor = -1;
    public int mountMenuBgColor = -1;
    public int vkeyCode = -1;
    public String configName = null;

    /**
     * Twenty-four ROM slots; the constructor maps each ROM key, from R_80 for slot 0 up to DICJ
     * for slot 23, to its index, and a key with no path restores the slot's starting entry, which
     * is null for most slots.
     */
    public String romNames[] = {
        "PC-8001.ROM",null,  "PC-8001.FON",  "j80.jar",   null,  null,  null,  null,
        null,      null,  null,          null,  null,  null,  null,  null,
        null,      null,  null,          null,  null,  null,  null,  null
    };
    /**
     * romSizes and romFlags run parallel to romNames by slot; any ROM line stores a size of 0
     * first, and only an explicit numeric token changes it.
     */
    public long romSizes[] = new long[romNames.length];
    public String romFlags[] = new String[romNames.length];

    public boolean powerOn = false;
    public boolean fddEnabled = false;
    public int crtMode;
    public boolean doubleSpeed;
    public boolean enableMIDI;
    public boolean enableRS;
    public boolean enableFM;
    public boolean lhalfMute;
    public boolean midiWait;
    public boolean underline;
    public String systemName;
    public String rev;
    public String configIcon;
    public ChoiceModel systemNameModel;
    public ChoiceModel busNameModel;
    public ChoiceModel prnNameModel;

    /**
     * Only the low 20 bits are ever kept; MODE with no value restores this all-ones mask and
     * clears modeNot.
     */
    public int modeMask = 0x000FFFFF;
    public int baudrate = 0;
    public int clockSpeed = 0;
    public int exROM = 0;
    public int disableEnhance = 0;
    public boolean clearMemory = false;
    // no cfg key: setup unit register bits
    public boolean swapped = false;
    public boolean padDisabled = false;
    public ChoiceModel doublerChoice = MemoryBus.optionsFor(15);
    public ChoiceModel memoryBusChoice = MemoryBus.optionsFor(16);

    public File optionFiles; // -N80
    public File kanaExt; // -E88
    public boolean videoEnabled;
    public boolean boldEnabled;
    public boolean extendedRegisters; // port 52 bits 0-2 pick the backdrop (ScreenRenderer)
    public boolean modeNot;

    public ChoiceModel engineChoice = SoundEngine.createLabels(0);
    public ChoiceModel smoothChoice = SoundEngine.createLabels(1);
    /**
     * SOUND fills these three positions in order; the second one is the value that the numeric
     * suffixes of BEEP:n and OPNA:n lines must equal to take effect.
     */
    public int soundSettings[] = {100, 48000, 1};
    /**
     * SMOOTH never stores less than 2 and SILENT never less than 1; both fall back to 10 when
     * their line has no value.
     */
    public int smoothLevel = 10;
    public int silentLevel = 10;
    public int beepVolume = 0;
    public boolean fmBeep = true;
    // no cfg key: beeper/relay bit at power-on, PC-8001 PSG options and label, relay click bank
    public boolean beepEnabled = false;
    public boolean psgOption = false;
    public String psgLabel = "PCG8100";
    public boolean relaySound = true;
    public int relayBank = 0;

    public InputStream cfgResource;

    /**
     * The busChoice and prnChoice labels also size portSettings below, one register row per label,
     * so even a null label owns a row that BUS:n or PRN:n can address.
     */
    public ChoiceModel busChoice = new ChoiceModel(new String[] {
        "== Null Board ==", "PC-8801-10 (JP:88)", "PC-8801-10 (JP:80)",
        "PC-8801-11 (JP1:88)", "PC-8801-11 (JP1:80)", "PC-8801-10+11 (JP1:88)", "PC-8801-10+11 (JP1:80)",
        "PC-8801-23", null, "GSX8800 x2", "HMB-20 \u97ff[HIBIKI] (JP1:2)", "HMB-20 \u97ff[HIBIKI] (JP1:3)",
        "HMB-20 \u97ff[HIBIKI] (JP1:4)", "PCS-8081 x4", "PCS-8007 x2", "Addcom Sound Unit", "PSG + CTC Card [I/O]",
        null, null, null, null, "12ch Synthesizer [Oh!PC]", "PPI + 1bit PCM [Oh!PC]"
    }, 0);
    public ChoiceModel prnChoice = new ChoiceModel(new String[] {
        "Printer", "Music Adapter [ASCII]", "JAST Sound", null,
        "Voice Box", "1bit PCM (PD0)", null, null, null, null, null, null, "1bit PCM (PD7)"
    }, 0);

    // SYS / BUS:n / PRN:n
    public int portSettings[][][] = {
        new int[1][8],
        new int[busChoice.labels.length][4+1],
        new int[prnChoice.labels.length][2]
    };

    /**
     * Indexed by the position of a name in OpnaCore.CHANNEL_NAMES; an OPNA:n line with a matching
     * suffix sets or clears one entry.
     */
    public File opnaG[] = {
        null,
        null,
        null,
        null,
        null,
        null
    };

    /**
     * Two entries, set by -CRT:1 and -CRT:2; the defaults are made canonical before parsing, so a
     * missing value restores that canonical form.
     */
    public File crtFiles[]; // .RGB .512 display[]
    public File screenshotDir; // .png screenshot
    public boolean penEnabled = false;
    public int flipInterval = 1;

    public ChoiceModel mixerChoice = CrtController.optionsFor(2);
    public ChoiceModel skipChoice = CrtController.optionsFor(0);
    public boolean pcgEnabled = false;
    public boolean newType = false;
    public ChoiceModel spareOption = CrtController.optionsFor(1);
    public ChoiceModel screenModes = ScreenRenderer.createModeOptions();
    public boolean vaOut = false;

    /**
     * Five entries: -KEY, -PNL and -INP set the first three, and the last two stay null here.
     */
    public File keyFiles[]; // keyboard[]
    public ChoiceModel kmapScanChoice = KeyboardEmulator.speedOptionFor(0);
    public ChoiceModel kmapReadChoice = KeyboardEmulator.speedOptionFor(1);
    public boolean extROMUseI8255;
    // no cfg key: warn also on {|}~ while typing; CAPS lock key latches
    public boolean showSkips = false;
    public boolean ctrlLock = false;

    public File cmtFiles[];
    public ChoiceModel delayChoice = CassetteTapeController.createFormat(0);
    public ChoiceModel speedChoice = CassetteTapeController.createFormat(1);

    public File printerFile;
    public File fddFiles[]; // FDD[]
    /**
     * Zero-based disk index per drive, taken from the optional number after an -FDD:n path;
     * resized together with fddFiles after parsing.
     */
    public int[] fddDiskIndexes = new int[4];

    /**
     * Set by DRIVE and used after parsing to trim fddFiles and fddDiskIndexes and to build
     * driveOptions; default 2.
     */
    private int driveCount = 2;
    public ChoiceModel driveOptions;
    public int driveSeekDelay = 20;
    public int driveSpinDelay = 0;
    public boolean fddWait = false;
    public boolean mouse1 = false;
    public boolean mouse2 = false;
    public File debugDir;
    public int test1;
    public int test2;

    /**
     * Create CONFIG from given file
     */
    public Config(
            File cfgFile, // given Config file
            String resourceName) {

        // Every default path is built relative to the working directory, and the same base is
        // passed to Log.resolveFile and Log.resolvePath for each path read from the file.
        final String appPath = System.getProperty("user.dir");
        Log.info("j80cfg",cfgFile.getPath());
        Log.info("j80cfg",new StringBuffer("appPath=").append(appPath).toString());

        File appDir = new File(appPath);
        cmdFile = new File(appPath, "./j80.cmd");
        optionFiles = appDir;
        kanaExt = appDir;
        screenshotDir = new File(appPath,"./screenshot");
        // An existing regular file at the screenshot location makes its parent directory the
        // default instead; -PNG applies the same rule to its value.
        if(screenshotDir.isFile()) screenshotDir = screenshotDir.getParentFile();
        crtFiles = new File[]{new File(appPath,"./display/default.rgb"), new File(appPath,"./display/default.512")};
        keyFiles = new File[]{new File(appPath,"./keyboard/106jp.key"), appDir, appDir, null, null};
        cmtFiles = new File[]{appDir,appDir};
        printerFile = appDir;
        fddFiles = new File[]{appDir,appDir,appDir,appDir};
        debugDir = appDir;

        // The stream is only stored in cfgResource; the constructor does not read from it.
        cfgResource = getClass().getResourceAsStream(resourceName);

        BufferedReader br = null;
        try {
            // Every port register starts at the level engineChoice selects, so rows that are never
            // configured still hold one of its level values.
            int initialLevel = engineChoice.selectedValue;
            for(int i=0; i<portSettings.length; i++) {
                for(int j=0; j<portSettings[i].length; j++) {
                    for(int j2=0; j2<portSettings[i][j].length; j2++) {
                        portSettings[i][j][j2] = initialLevel;
                    }
                }
            }

            // Done before the copies below are taken, so restoring a -CRT default yields the
            // canonical file; getCanonicalFile can throw IOException, which skips the whole file
            // read and lands in the catch below.
            crtFiles[0] = crtFiles[0].getCanonicalFile();
            crtFiles[1] = crtFiles[1].getCanonicalFile();

            // Copies of the starting values; an entry with no value or a "//" value copies back
            // from these instead of keeping an earlier line's setting. The cfgFilesInit order
            // matters because each file entry uses a fixed index, for example 13 for -CRT:2 and 11
            // for -PNG.
            String[] romNamesInit = new String[romNames.length];
            for(int i=0; i<romNames.length; i++) romNamesInit[i] = romNames[i];
            File[] cfgFilesInit = new File[]{cmdFile,crtFiles[0],printerFile,keyFiles[0],keyFiles[1],keyFiles[2],optionFiles,kanaExt,cmtFiles[0],cmtFiles[1],fddFiles[0],screenshotDir,debugDir, crtFiles[1]};
            int[] windowBoundsInit = {windowBounds[0],windowBounds[1],windowBounds[2],windowBounds[3],windowBounds[4]};
            int[] screenOptionsInit = {screenOptions[0],screenOptions[1],screenOptions[2],screenOptions[3],screenOptions[4]};
            int[] soundSettingsInit = {soundSettings[0],soundSettings[1],soundSettings[2]};
            String[] _configName_systemName = {configName,systemName};

            // The charset comes from Log.detectEncoding; each line is split only on tabs, so a
            // value may contain spaces.
            String encoding = Log.detectEncoding(cfgFile);
            br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(cfgFile), encoding));

            for(;;) {
                String cfgLine = br.readLine();
                if(cfgLine == null) break;
                // Empty lines and lines whose first token begins with "//" are skipped; the same
                // "//" test on any later token ends that line's value list.
                if(cfgLine.length() == 0) continue;
                StringTokenizer cfgSt01 = new StringTokenizer(cfgLine, "\t");
                // A line made only of tabs gives no tokens and is skipped too.
                if(!cfgSt01.hasMoreTokens()) { continue; }

                String cfgname1 = cfgSt01.nextToken();
                if(cfgname1.startsWith("//")) continue;

                // file entries: -TAG <path> [<number>]
                if(cfgname1.startsWith("-")) {
                    // Takes an optional path and an optional disk number; a non-integer third
                    // token throws NumberFormatException, which stops reading the rest of the file
                    // and keeps only what was set so far.
                    String itemId = cfgname1;
                    File itemFile = null;
                    int diskNumber = 1; // disk
                    String itemStr;
                    if(cfgSt01.hasMoreTokens() && !(itemStr = cfgSt01.nextToken()).startsWith("//")) {
                        itemFile = Log.resolveFile(appPath, itemStr);
                        if(cfgSt01.hasMoreTokens() && !(itemStr = cfgSt01.nextToken()).startsWith("//")) {
                            diskNumber = Integer.parseInt(itemStr);
                        }
                    }
                    // Each tag sets one field, and no path restores its saved default; unknown
                    // tags are ignored, and the continue below keeps a "-" line away from the
                    // keyword checks.
                    if(itemId.equals("-CMD")) {
                        cmdFile = itemFile == null ? cfgFilesInit[0] : itemFile;
                    } else if(itemId.equals("-CRT:1")) {
                        crtFiles[0] = itemFile == null ? cfgFilesInit[1] : itemFile;
                    } else if(itemId.equals("-CRT:2")) {
                        crtFiles[1] = itemFile == null ? cfgFilesInit[13] : itemFile;
                    } else if(itemId.equals("-PRN")) {
                        printerFile = itemFile == null ? cfgFilesInit[2] : itemFile;
                    } else if(itemId.equals("-KEY")) {
                        keyFiles[0] = itemFile == null ? cfgFilesInit[3] : itemFile;
                    } else if(itemId.equals("-PNL")) {
                        keyFiles[1] = itemFile == null ? cfgFilesInit[4] : itemFile;
                    } else if(itemId.equals("-INP")) {
                        keyFiles[2] = itemFile == null ? cfgFilesInit[5] : itemFile;
                    } else if(itemId.equals("-N80")) {
                        optionFiles = itemFile == null ? cfgFilesInit[6] : itemFile;
                    } else if(itemId.equals("-E88")) {
                        kanaExt = itemFile == null ? cfgFilesInit[7] : itemFile;
                    } else if(itemId.equals("-CMT:2")) {
                        cmtFiles[1] = itemFile==null ? cfgFilesInit[9] : itemFile;
                    } else if(itemId.equals("-CMT:1")) {
                        cmtFiles[0] = itemFile==null ? cfgFilesInit[8] : itemFile;
                    } else if(itemId.startsWith("-FDD:")) {
                        int fddNumber = Log.parseSuffix(itemId);
                        // The value from Log.parseSuffix is used as a 1-based drive number and
                        // kept only from 1 to fddFiles.length, which is 4 while parsing; with no
                        // path every drive falls back to the first drive's starting value.
                        if(fddNumber>0 && fddNumber<=fddFiles.length) {
                            fddFiles[fddNumber-1] = itemFile==null ? cfgFilesInit[10] : itemFile;
                            // The disk number is 1-based: a value of 3 stores index 2, and 0 or a
                            // negative value stores 0; with no number the default of 1 stores 0.
                            fddDiskIndexes[fddNumber-1] = diskNumber>0 ? diskNumber-1 : 0;
                        }
                    } else if(itemId.equals("-PNG")) {
                        if(itemFile==null) itemFile = cfgFilesInit[11];
                        if(itemFile.isFile()) screenshotDir = itemFile.getParentFile();
                         else screenshotDir = itemFile;
                    } else if(itemId.equals("-DBG")) {
                        debugDir = itemFile == null ? cfgFilesInit[12] : itemFile;
                    }
                    continue;
                }

                // A leading "-" sets modeNot and is stripped before Integer.decode, which accepts
                // 0x hex, and the result is cut to 20 bits. Example: -0x30 gives modeNot true and
                // modeMask 0x30, while 0x1FFFFF gives 0xFFFFF.
                if(cfgname1.equals("MODE")) {
                    String modeStr;
                    if(cfgSt01.hasMoreTokens() && !(modeStr = cfgSt01.nextToken()).startsWith("//")) {
                        modeNot = modeStr.startsWith("-");
                        if(modeNot) modeStr=modeStr.substring(1);
                        modeMask = Integer.decode(modeStr).intValue() & 0xFFFFF;
                    } else {
                        modeNot=false;modeMask = 0x000FFFFF;
                    }
                } else if(cfgname1.equals("BAUD")) {
                    // BAUD, EXTRAM and ENHANCE share one pattern: Integer.decode of the first
                    // value, or 0 with no value; a non-numeric value throws and ends parsing.
                    String baudStr;
                    if(cfgSt01.hasMoreTokens() && !(baudStr = cfgSt01.nextToken()).startsWith("//")) {
                        baudrate = Integer.decode(baudStr);
                    } else baudrate = 0;
                } else if(cfgname1.equals("EXTRAM")) {
                    String exStr;
                    if(cfgSt01.hasMoreTokens() && !(exStr = cfgSt01.nextToken()).startsWith("//")) {
                        exROM = Integer.decode(exStr);
                    } else exROM = 0;
                } else if(cfgname1.equals("ENHANCE")) {
                    String enStr;
                    if(cfgSt01.hasMoreTokens() && !(enStr = cfgSt01.nextToken()).startsWith("//")) {
                        disableEnhance = Integer.decode(enStr);
                    } else disableEnhance = 0;
                } else if(cfgname1.equals("DRIVE")) {
                    // All three drive values are reset first, so trailing values left out fall
                    // back to 2, 20 and 0. Example: DRIVE with 4 and -5 gives 4 drives, seek delay
                    // 20 because negatives are rejected, and spin delay 0.
                    driveCount = 2;
                    driveSeekDelay = 20;
                    driveSpinDelay = 0;
                    String driveCountStr;
                    if(cfgSt01.hasMoreTokens() && !(driveCountStr = cfgSt01.nextToken()).startsWith("//")) {
                        driveCount = Integer.decode(driveCountStr);
                        if(cfgSt01.hasMoreTokens() && !(driveCountStr = cfgSt01.nextToken()).startsWith("//")) {
                            driveSeekDelay = Integer.decode(driveCountStr);
                            if(driveSeekDelay<0) driveSeekDelay = 20;

                            if(cfgSt01.hasMoreTokens() && !(driveCountStr = cfgSt01.nextToken()).startsWith("//")) {
                                driveSpinDelay = Integer.decode(driveCountStr);
                                if(driveSpinDelay<0) driveSpinDelay = 0;
                            }
                        }
                    }
                }
                // cfg name
                else if(cfgname1.equals("CONFIG")) {
                    // With no value the copy taken before parsing is restored, so a later empty
                    // CONFIG line undoes an earlier one; SYSTEM below works the same way.
                    String configNam;
                    if(cfgSt01.hasMoreTokens() && !(configNam = cfgSt01.nextToken()).startsWith("//")) {
                        configName = configNam;
                    } else configName = _configName_systemName[0];
                }
                // system id
                else if(cfgname1.equals("SYSTEM")) {
                    String systemNam;
                    if(cfgSt01.hasMoreTokens() && !(systemNam = cfgSt01.nextToken()).startsWith("//")) {
                        systemName = systemNam;
                    } else systemName = _configName_systemName[1];
                }
                else if(cfgname1.equals("FLIP")) {
                    String flipStr;
                    if(cfgSt01.hasMoreTokens() && !(flipStr = cfgSt01.nextToken()).startsWith("//")) {
                        flipInterval = Integer.parseInt(flipStr);
                    } else flipInterval = 1;
                    // Checked after both branches, so FLIP with 0 or a negative value still yields
                    // 1.
                    if(flipInterval<=0) flipInterval = 1;
                }
                else if(cfgname1.equals("WINDOW")) {
                    // Positions fill left to right and each missing or commented one reverts to
                    // its saved copy, so a short line also resets the positions it leaves out;
                    // SCREEN and SOUND behave the same. Example: SOUND 80 gives soundSettings 80,
                    // 48000, 1.
                    for(int i=0; i<windowBounds.length; i++) {
                        String windowStr;
                        if(cfgSt01.hasMoreTokens() && !(windowStr = cfgSt01.nextToken()).startsWith("//")) {
                            windowBounds[i] = Integer.parseInt(windowStr);
                        } else windowBounds[i] = windowBoundsInit[i];
                    }
                }
                else if(cfgname1.equals("SCREEN")) {
                    for(int i=0; i<screenOptions.length; i++) {
                        String screenStr;
                        if(cfgSt01.hasMoreTokens() && !(screenStr = cfgSt01.nextToken()).startsWith("//")) {
                            screenOptions[i] = Integer.parseInt(screenStr);
                        } else screenOptions[i] = screenOptionsInit[i];
                    }
                } else if(cfgname1.equals("SOUND")) {
                    for(int i=0; i<soundSettings.length; i++) {
                        String soundStr;
                        if(cfgSt01.hasMoreTokens() && !(soundStr = cfgSt01.nextToken()).startsWith("//")) {
                            soundSettings[i] = Integer.parseInt(soundStr);
                        } else soundSettings[i] = soundSettingsInit[i];
                    }
                } else if(cfgname1.equals("SMOOTH")) {
                    String smoothStr;
                    if(cfgSt01.hasMoreTokens() && !(smoothStr = cfgSt01.nextToken()).startsWith("//")) {
                        smoothLevel = Integer.parseInt(smoothStr);
                        if(smoothLevel<2) smoothLevel = 2;
                    } else smoothLevel = 10;
                } else if(cfgname1.equals("SILENT")) {
                    String silentStr;
                    if(cfgSt01.hasMoreTokens() && !(silentStr = cfgSt01.nextToken()).startsWith("//")) {
                        silentLevel = Integer.parseInt(silentStr);
                        if(silentLevel<=0) silentLevel = 1;
                    } else silentLevel = 10;
                } else if(cfgname1.startsWith("BEEP:")) {
                    // only the entry matching the current sample rate applies
                    if(Log.parseSuffix(cfgname1) == soundSettings[1]) {
                        String beepvStr;
                        if(cfgSt01.hasMoreTokens() && !(beepvStr = cfgSt01.nextToken()).startsWith("//")) {
                            beepVolume = Integer.parseInt(beepvStr);
                        } else beepVolume = 0;
                        if(beepVolume<0) beepVolume = 0;
                    }
                } else if(cfgname1.startsWith("OPNA:")) {
                    // Same suffix test as BEEP; the second token must equal one of the six
                    // OpnaCore.CHANNEL_NAMES to pick the opnaG slot, a third token sets its path,
                    // and a missing one clears the slot. A channel token matching no name is
                    // ignored.
                    if(Log.parseSuffix(cfgname1) == soundSettings[1]) {
                        if(cfgSt01.hasMoreTokens() && !(cfgname1 = cfgSt01.nextToken()).startsWith("//")) {
                            int cix = -1;
                            if(cfgname1.equals(OpnaCore.CHANNEL_NAMES[0])) cix = 0;
                            else if(cfgname1.equals(OpnaCore.CHANNEL_NAMES[1])) cix = 1;
                            else if(cfgname1.equals(OpnaCore.CHANNEL_NAMES[2])) cix = 2;
                            else if(cfgname1.equals(OpnaCore.CHANNEL_NAMES[3])) cix = 3;
                            else if(cfgname1.equals(OpnaCore.CHANNEL_NAMES[4])) cix = 4;
                            else if(cfgname1.equals(OpnaCore.CHANNEL_NAMES[5])) cix = 5;
                            if(cix!=-1) {
                                String opnaStr;
                                if(cfgSt01.hasMoreTokens() && !(opnaStr = cfgSt01.nextToken()).startsWith("//")) {
                                    opnaG[cix] = Log.resolveFile(appPath, opnaStr);
                                } else {
                                    opnaG[cix] = null;
                                }
                            }
                        }
                    }
                }
                else if(cfgname1.equals("SYS")) {
                    // A missing or commented list becomes "-1", so parseLevels passes -1 to
                    // engineChoice.select as the default for every register in the row.
                    if(!cfgSt01.hasMoreTokens() || (cfgname1=cfgSt01.nextToken()).startsWith("//")) {
                        cfgname1 = "-1";
                    }
                    parseLevels(portSettings[0][0], cfgname1);
                }
                else if(cfgname1.startsWith("BUS:")) {
                    // Board numbers outside the row count are skipped; since rows exist for every
                    // busChoice label, 0 up to labels.length-1 are accepted, and PRN:n below
                    // checks against prnChoice the same way.
                    int board = Log.parseSuffix(cfgname1);
                    if(board < 0 || board >= portSettings[1].length) {
                        continue;
                    }
                    if(!cfgSt01.hasMoreTokens() || (cfgname1=cfgSt01.nextToken()).startsWith("//")) {
                        cfgname1 = "-1";
                    }
                    parseLevels(portSettings[1][board], cfgname1);

                } else if(cfgname1.startsWith("PRN:")) {
                    int device = Log.parseSuffix(cfgname1);
                    if(device < 0 || device >= portSettings[2].length) {
                        continue;
                    }
                    if(!cfgSt01.hasMoreTokens() || (cfgname1=cfgSt01.nextToken()).startsWith("//")) {
                        cfgname1 = "-1";
                    }
                    parseLevels(portSettings[2][device], cfgname1);

                } else if(cfgname1.equals("LookAndFeel")) {
                    String lafStr;
                    if(cfgSt01.hasMoreTokens() && !(lafStr = cfgSt01.nextToken()).startsWith("//")) {
                        lookAndFeel = lafStr;
                    } else lookAndFeel = "";
                } else if(cfgname1.equals("MountMenuFG")) {
                    String colorStr;
                    if(cfgSt01.hasMoreTokens() && !(colorStr = cfgSt01.nextToken()).startsWith("//")) {
                        // Integer.decode accepts 0x or # colour values; anything above 0xFFFFFF is
                        // replaced by -1 after the loop.
                        mountMenuFgColor = Integer.decode(colorStr);
                    } else mountMenuFgColor = -1;
                } else if(cfgname1.equals("MountMenuBG")) {
                    String colorStr;
                    if(cfgSt01.hasMoreTokens() && !(colorStr = cfgSt01.nextToken()).startsWith("//")) {
                        mountMenuBgColor = Integer.decode(colorStr);
                    } else mountMenuBgColor = -1;

                } else if(cfgname1.equals("OPTION")) {
                    // Every flag an OPTION line can set is reset first, so a later OPTION line
                    // replaces the flags of an earlier one; the ChoiceModel selections made by
                    // -doubler, -skip and the other prefix options are not reset here and carry
                    // over.
                    powerOn = false;
                    fddEnabled = false;
                    clearMemory = false;
                    fddWait = false;
                    pcgEnabled = false;
                    newType = false;
                    fullScreen = false;
                    cursorShown = true;
                    penEnabled = false;
                    vaOut = false;
                    mouse1=mouse2= false;
                    videoEnabled = false;
                    boldEnabled=false;
                    clockSpeed = 0;
                    vkeyCode = -1;
                    test2 = -1;
                    test1 = -1;
                    while(cfgSt01.hasMoreTokens()) {
                        cfgname1 = cfgSt01.nextToken();
                        if(cfgname1.startsWith("//"))break;
                        // Flags match exactly; -cursor is the one that turns a default of true
                        // off, and -debug is accepted but changes nothing.
                        if(cfgname1.equals("-power")) { powerOn = true;
                        } else if(cfgname1.equals("-fdd")) { fddEnabled = true;
                        } else if(cfgname1.equals("-clear")) { clearMemory = true;
                        } else if(cfgname1.equals("-fddwait")) { fddWait = true;
                        } else if(cfgname1.equals("-pcg")) { pcgEnabled = true;
                        } else if(cfgname1.equals("-newtype")) { newType = true;
                        } else if(cfgname1.equals("-full")) { fullScreen = true;
                        } else if(cfgname1.equals("-cursor")) { cursorShown = false;
                        } else if(cfgname1.equals("-pen")) { penEnabled = true;
                        } else if(cfgname1.equals("-vaout")) { vaOut = true;
                        } else if(cfgname1.equals("-mouse:1")) { mouse1 = true;
                        } else if(cfgname1.equals("-mouse:2")) { mouse2 = true;
                        } else if(cfgname1.equals("-video")) { videoEnabled = true;
                        } else if(cfgname1.equals("-bold")) { boldEnabled = true;
                        } else if(!cfgname1.equals("-debug")) {
                            // Prefix options take their number from the whole token through
                            // Log.getInt; a token matching nothing is ignored.
                            if(cfgname1.startsWith("-doubler")) {
                                doublerChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-skip")) {
                                skipChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-vkey")) {
                                vkeyCode = Log.getInt(cfgname1);
                            }
                            else if(cfgname1.startsWith("-delay")) {
                                delayChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-speed")) {
                                speedChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-mixer")) {
                                mixerChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-smooth")) {
                                smoothChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-bus")) {
                                busChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-prn")) {
                                prnChoice.select(Log.getInt(cfgname1));
                            }
                            else if(cfgname1.startsWith("-clock=")) {
                                clockSpeed = Log.getInt(cfgname1);
                            }
                            else if(cfgname1.startsWith("-test1=")) {
                                test1 = Log.getInt(cfgname1);
                            }
                            else if(cfgname1.startsWith("-test2=")) {
                                test2 = Log.getInt(cfgname1);
                            }
                        }
                    }
                    // end of OPTION
                } else {
                    boolean recog = false;

                    // Any other first token is looked up as a ROM key naming a fixed romNames
                    // slot; an unrecognised key leaves everything unchanged.
                    int romNo = -1;
                    if(cfgname1.equals("R_80")) { recog=true; romNo = 0;}
                    else if(cfgname1.equals("USR0")) { recog=true; romNo = 1;}
                    else if(cfgname1.equals("FONT")) { recog=true; romNo = 2;}
                    else if(cfgname1.equals("PCG+")) { recog=true; romNo = 3;}
                    else if(cfgname1.equals("DISK")) { recog=true; romNo = 4;}
                    else if(cfgname1.equals("R4II")) { recog=true; romNo = 5;}
                    else if(cfgname1.equals("JIS1")) { recog=true; romNo = 6;}
                    else if(cfgname1.equals("JIS2")) { recog=true; romNo = 7;}
                    else if(cfgname1.equals("R_SR")) { recog=true; romNo = 8;}
                    else if(cfgname1.equals("R4SR")) { recog=true; romNo = 9;}
                    else if(cfgname1.equals("R_88")) { recog=true; romNo = 10;}
                    else if(cfgname1.equals("R4E0")) { recog=true; romNo = 11;}
                    else if(cfgname1.equals("USR1")) { recog=true; romNo = 12;}
                    else if(cfgname1.equals("USR2")) { recog=true; romNo = 13;}
                    else if(cfgname1.equals("USR3")) { recog=true; romNo = 14;}
                    else if(cfgname1.equals("USR4")) { recog=true; romNo = 15;}
                    else if(cfgname1.equals("USR5")) { recog=true; romNo = 16;}
                    else if(cfgname1.equals("USR6")) { recog=true; romNo = 17;}
                    else if(cfgname1.equals("USR7")) { recog=true; romNo = 18;}
                    else if(cfgname1.equals("R4E1")) { recog=true; romNo = 19;}
                    else if(cfgname1.equals("R4E2")) { recog=true; romNo = 20;}
                    else if(cfgname1.equals("R4E3")) { recog=true; romNo = 21;}
                    else if(cfgname1.equals("BOOT")) { recog=true; romNo = 22;}
                    else if(cfgname1.equals("DICJ")) { recog=true; romNo = 23;}

                    if(recog) {
                        // A path resets the size to 0 before the optional tokens; tokens starting
                        // with "-" go to romFlags, others are sizes read with Long.decode, and in
                        // both cases the last one wins. Example: FONT, font.rom, 0x800, -x sets
                        // slot 2 to the resolved path, size 2048 and flag -x.
                        if(cfgSt01.hasMoreTokens() && !(cfgname1 = cfgSt01.nextToken()).startsWith("//")) {
                            romNames[romNo] = Log.resolvePath(appPath, cfgname1);
                            romSizes[romNo] = 0;

                            // remaining tokens: "-..." flags, anything else a size
                            while(cfgSt01.hasMoreTokens()) {
                                cfgname1=cfgSt01.nextToken();
                                if(cfgname1.startsWith("//"))break;
                                if(cfgname1.startsWith("-"))romFlags[romNo]=cfgname1;
                                else romSizes[romNo] = Long.decode(cfgname1);
                            }

                        } else {
                            // No path restores the slot's starting name and a size of 0; romFlags
                            // keeps whatever it held.
                            romNames[romNo] = romNamesInit[romNo];
                            romSizes[romNo] = 0;
                        }
                    }
                }
            }

            // Runs only when the whole file was read without an exception, since it sits inside
            // the try.
            if(mountMenuFgColor > 0xFFFFFF) mountMenuFgColor = -1;
            if(mountMenuBgColor > 0xFFFFFF) mountMenuBgColor = -1;

        }
        catch(IOException e) { Log.error(null,e); }
        catch(NumberFormatException e) { Log.error(null,e); }
        finally {
            // The reader is closed on every path, and a close failure is only logged as a warning.
            if(br != null) try { br.close(); } catch(IOException e2)
                { Log.warn(null,e2); }
        }

        // This sits after the finally block, so it happens even when parsing stopped early. The
        // first driveCount entries are copied from the four-entry arrays, so a drive count of 2
        // keeps drives 1 and 2 with their disk indexes and drops the rest.
        File[] oldFddFiles = fddFiles;
        int[] oldFddDiskIndexes = fddDiskIndexes;
        fddFiles = new File[driveCount];
        fddDiskIndexes = new int[driveCount];
        for(int i=0; i<driveCount; i++) {
            fddFiles[i] = oldFddFiles[i];
            fddDiskIndexes[i] = oldFddDiskIndexes[i];
        }
        // driveOptions is built only here, from the final drive count.
        driveOptions = TimerUnit.optionsFor(driveCount);
    }

    /**
     * Parses a comma separated list of choice indexes into regs.
     * The first value also becomes the default for all entries.
     */
    private void parseLevels(int[] regs, String token) {
        // Passing true makes the tokenizer return each comma as its own token, which lets empty
        // fields be told apart. The first field is the default for the row, and later fields map
        // to regs[0], regs[1] and so on. Example: 3,,5 fills every entry with select(3), leaves
        // regs[0] at that default because its field is empty, and sets regs[1] to select(5).
        StringTokenizer bst = new StringTokenizer(token, ",", true);

        // An empty or commented list, or one starting with a comma, uses -1 as the default;
        // otherwise the comma after the default is consumed so the loop starts at the first
        // register field.
        if(!bst.hasMoreTokens() || (token=bst.nextToken()).startsWith("//")) {
            token = "-1";
        }
        if(token.equals(",")) token = "-1";
        else {if(bst.hasMoreTokens()) bst.nextToken();}

        // Each register holds the value engineChoice.select returns for its field, not the raw
        // number.
        int index = engineChoice.select(Integer.parseInt(token));
        for(int i=0; i<regs.length; i++) {
            regs[i] = index;
        }

        int x=0;
        // A comma token is an empty field and only advances x; a value also consumes its trailing
        // comma. The loop stops at a "//" token or once x reaches regs.length, so extra fields are
        // ignored.
        while(bst.hasMoreTokens()&&(token=bst.nextToken()).startsWith("//")==false) {
            if(!token.equals(",")) {
                regs[x] = engineChoice.select(Integer.parseInt(token));
                if(bst.hasMoreTokens()) {bst.nextToken();}
            }
            x++;

            if(x==regs.length) {
                break;
            }
        }
    }

    /**
     * Always throws, so code after a call runs only when the tested condition was false.
     */
    private static void throwBasError(String m) throws AssemblerException {
        throw new AssemblerException("Bas2Cmt",m);
    }

    /**
     * Checks the file, name and start offset, then returns the bracketed program name from
     * writeBasicBlocks. The writer is closed on every path, success or failure, and I/O and
     * conversion errors are rethrown as AssemblerException carrying the source file.
     */
    public static String convertBasToCmt(CmtWriter writer, File bas, long start, String name, int remLine, boolean extractAll) throws AssemblerException {

        // A length of 0 also covers a file that does not exist, because File.length returns 0
        // then.
        long len = bas.length();
        if(len==0)
            throw new AssemblerException("Bas2Cmt", "No Data / File Not Found", bas);

        boolean isDefName = false;
        // An empty name becomes j80 and sets isDefName, so the descriptive line leaves out -name.
        if(name==null || name.equals(""))
            {isDefName=true; name="j80"; }

        // The encoded name is written later as six header values; a NumberFormatException from
        // encoding is rewrapped as AssemblerException.
        int namel[]; try { namel=Log.encodeName(name, 6, 0); }
        catch(NumberFormatException e) { throw new AssemblerException("Bas2Cmt",e); }

        // -1 means the start of the file, and the offset must leave at least one byte: a 100-byte
        // file accepts 0 to 99.
        if(start==-1) start=0;
        if(len<=start) throw new AssemblerException("Bas2Cmt",
            "Illegal Parameter", "Start : "+start+
            "\nEnd : "+(len-1), bas);

        String dir = bas.getParent();

        // The descriptive line echoes the options in tab-separated form, adding the hex start,
        // -name, -rem and -all only when they differ from their defaults. Example: start 16 on
        // prog.bas with the default name and remLine -1 gives *BAS, prog.bas, 0x10.
        String baslin = "*BAS\t"+bas.getName()
                       +((start==0)?"": ("\t0x"+Long.toHexString(start).toUpperCase()) )
                       +((isDefName)?"": ("\t-name="+name) )
                       +((remLine==-1)?"": ("\t-rem="+remLine) )
                       +((extractAll)?"\t-all": "" )
                       ;

        BufferedInputStream is=null;
        try {
            is = new BufferedInputStream(new FileInputStream(bas));
            return writeBasicBlocks(writer, is, start, namel, remLine, extractAll, baslin, dir);
        }catch(IOException e) {
            throw new AssemblerException("Bas2Cmt",e,bas);
        }catch(AssemblerException e2) {
            throw new AssemblerException(e2,bas);
        }finally {
            writer.close();
            if(is!=null) try {
                is.close();
            } catch(IOException e) { Log.warn("Bas2Cmt",e); }
        }
    }

    /**
     * Writes two blocks: a header of ten 0xD3 values plus six name values, then the program image
     * copied from the stream. The image is a chain of lines, each a two-byte little-endian link, a
     * two-byte line number and a body ending in 0, and a link of 0 ends it. Links must rise, the
     * first line's end is found by scanning, and the line numbered remLine is overwritten while it
     * is copied.
     */
    private static String writeBasicBlocks(CmtWriter writer, BufferedInputStream is, long offset, int[] namel, int remLine, boolean extractAll, String baslin, String dir) throws AssemblerException, IOException {
        // Return values are ignored because the caller has already checked that the file is longer
        // than offset.
        for(long i=0;i<offset;i++) is.read();

        writer.addOrMergeOp(4, -1);
        writer.addOrMergeOp(5, -1);
        writer.setFormat(-1);
        writer.startBlock(baslin, dir, -1);

        String resultName = Log.decodeName(namel, 0);

        // header block: 10 x 0xD3 followed by the 6 byte file name
        for(int i=0;i<10;i++)
            writer.write(0xD3);

        for(int i=0;i<6;i++)
            writer.write(namel[i]);

        // Closes the header block with a label built from the decoded name.
        writer.endBlock(CmtWriter.fstr("BASIC", -1, CmtWriter.fstr(resultName)));

        writer.addOrMergeOp(5, 0x03C0);

        writer.startBlock("//\t"+baslin, dir, -1);

        // r1 and r2 hold the two bytes of the current link so they can be written out; size counts
        // every byte written to the data block and is reported in its closing label.
        int r1=0, r2=0;
        int pr=-1;      // link of the current line, -1 = not read yet
        int prev=-1;    // link of the previous line, -1 = not known yet
        int remCount=-1;
        int size=0;
        while(true) {
            // pr is -1 only when the next link still has to be read; the first-line scan leaves pr
            // set with its bytes already in r1 and r2, so no read happens then.
            if(pr==-1) {
                if((r1=is.read())==-1) throwBasError("Bad BAS File");
                if((r2=is.read())==-1) throwBasError("Bad BAS File");
                // Links are little-endian: the bytes 0x2D then 0x80 give 0x802D.
                pr = (r1|(r2<<8));
            }

            writer.write(r1); writer.write(r2);
            size+=2;

            // Without extractAll the trailer is the zero link plus 10 zero bytes. With extractAll,
            // later bytes are copied until ten zeros in a row or end of stream; skipped counts the
            // current zero run, starting at 3, and 13-skipped more zeros are added, so a full run
            // of ten gets three padding zeros.
            if(pr==0) {
                int skipped=3;
                int r;
                while(extractAll && (r=is.read())!=-1) {
                    writer.write(r); size++;
                    if(r!=0) {
                        skipped=0;
                        continue;
                    }
                    if(++skipped==10)
                        break;
                }
                for(int i=0;i<13-skipped;i++) {
                    writer.write(0);
                    size++;
                }

                writer.endBlock(CmtWriter.fstr("BASIC", -1, CmtWriter.ystr(size)));

                writer.addOrMergeOp(5, -1);
                writer.addOrMergeOp(4, -1);
                writer.addOrMergeOp(3, -1);

                StringBuffer result = new StringBuffer();
                result.append("[").append(resultName).append("]");
                return result.toString();
            }

            // Each link must be above the previous one; a link that goes back or repeats stops
            // with BASIC Link Error.
            if(pr<=prev) throwBasError("BASIC Link Error");

            // An end of stream inside a line fails with Bad BAS File, here and at every other
            // read.
            if((r1=is.read())==-1) throwBasError("Bad BAS File");
            if((r2=is.read())==-1) throwBasError("Bad BAS File");

            // The line number is little-endian too; it is compared with remLine below.
            int lineNumber = r1 | r2<<8;

            writer.write(r1); writer.write(r2);
            size+=2;

            if(prev==-1) {
                // load address unknown: scan the line for a terminator followed by a plausible link
                if((r1=is.read())==-1) throwBasError("Bad BAS File");
                // skip counts examined bytes and advances twice for a zero pair, capping the scan
                // at about 0x100 bytes; if no plausible link turns up, prev stays -1 and the check
                // below fails.
                for(int skip=0;skip<0x100;skip++) {
                    if(r1==0) {
                        if((r2=is.read())==-1) throwBasError("Bad BAS File");
                        if((r1=is.read())==-1) throwBasError("Bad BAS File");
                        skip++;
                        int nextLink = (r2|(r1<<8));
                        int diff=nextLink-pr;
                        // A zero counts as the terminator only if the next link is 0 or lies 1 to
                        // 0x102 above pr. Example: with pr 0x802D, a following 0x8040 is accepted,
                        // while 0x8200 is rejected and both bytes are written as body data.
                        if((nextLink==0) || (diff>0&&diff<=0x102)){
                            writer.write(0);
                            size++;
                            // prev takes this line's link, which is where the next line starts; r1
                            // and r2 are refilled with the new link's bytes so the top of the loop
                            // writes them without reading.
                            prev=pr;
                            pr=nextLink;
                            r1=nextLink&0xFF; r2=(nextLink>>8)&0xFF;
                            break;
                        }
                        int c1, c2;
                        // On the line remLine, the first body byte becomes 0x8F and the rest become
                        // 0xEC, which turns the line into a comment padded with filler. remCount
                        // tracks whether the first byte has already been replaced.
                        if(lineNumber==remLine) {
                            if(remCount++==-1) c1=0x8F;
                            else c1=0xEC;
                            c2=0xEC;
                        }else {
                            // A rejected zero and the byte after it are written as body data; r1
                            // already holds the byte after those two, so the loop examines it next
                            // without another read.
                            c1=0;
                            c2=r2;
                        }
                        writer.write(c1); writer.write(c2);
                        size+=2;
                    }else {
                        if(lineNumber==remLine) {
                            if(remCount++==-1) r1=0x8F;
                            else r1=0xEC;
                        }
                        writer.write(r1);
                        size++;
                        if((r1=is.read())==-1) throwBasError("Bad BAS File");
                    }
                }
                if(prev==-1) {
                    throwBasError("Bad BAS File");
                }
                continue;
            }

            // Once prev is known it is the address of the current line, so the body runs from
            // prev+4, past the link and line number, up to pr-1. Example: prev 0x8021 and pr
            // 0x802D give eight body bytes, 0x8025 to 0x802C.
            prev+=4;
            int start=prev;
            int end=pr-1;
            for(;prev<pr;prev++) {
                if((r1=is.read())==-1) throwBasError("Bad BAS File");
                if(lineNumber==remLine) {
                    // On the line remLine, the first body byte becomes 0x8F and every byte before
                    // the terminator becomes 0xEC; the terminator itself is kept.
                    if(prev==start)
                        r1=0x8F;
                    else if(prev<end) {
                        r1=0xEC;
                    }
                }
                writer.write(r1);
                size++;
            }
            // The last body byte must be the 0 terminator, otherwise the links and the data
            // disagree.
            if(r1!=0) throwBasError("BASIC Link Error");
            // Resetting pr makes the next pass read the following link.
            pr=-1;
        }
    }
}
