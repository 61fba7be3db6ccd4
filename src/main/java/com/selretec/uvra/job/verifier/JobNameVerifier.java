/*
 * Validates a proposed job name and reports the first failing rule as one verification step. onRun
 * runs the checks in a fixed chain, each only while no ERROR has been produced: length against the
 * log directory's file system, non-whitespace, no slash, at least one ASCII letter or digit, and
 * uniqueness among the active jobs. The length check shells out to df -T through a command
 * executor and stores the detected file system type in fileSystemFormat, which onRun passes on as
 * message parameters. Each check returns a status and message key pair rather than touching the
 * step.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.job.IJob;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class JobNameVerifier extends Verifier {

    private String name;
    private List<IJob> allActiveJobList;
    private static Log log = LoggingManager.getStaticLogger(JobNameVerifier.class);
    private String currentJobName;
    private String fileSystemFormat;
    private CommandExecutor executor;
    /**
     * Directory whose mount's file system type sets the name-length limit; setLogDirectory can
     * replace it before onRun.
     */
    private File logDirectory = new File("/opt/dbtk/log/");

    /**
     * Maximum name length per file system type. Keys are lower case because isValidJobNameLength
     * lowercases the type reported by df, and types not listed here fail the length check.
     */
    private Map<String, Integer> systemTypeNLengthMap = new HashMap<String, Integer>()
    {
        {
            put("ext2", new Integer(255));
            put("ext3", new Integer(255));
            put("ext4", new Integer(255));
            put("ReiserFS".toLowerCase(), new Integer(226));
            put("XFS".toLowerCase(), new Integer(255));
        }
    };

    public JobNameVerifier(VerificationActivity ownerActivity, String name, List<IJob> allActiveJobList){
        super( ownerActivity);
        this.name = name;
        this.allActiveJobList = allActiveJobList;
    }

    /**
     * Lets a caller supply the executor; the other constructors leave it null, and
     * validateJobNameLength creates a default one on first use.
     */
    public JobNameVerifier(VerificationActivity ownerActivity, String name, List<IJob> allActiveJobList, CommandExecutor executor){
        super( ownerActivity);
        this.name = name;
        this.allActiveJobList = allActiveJobList;
        this.executor = executor;
    }

    /**
     * Only this constructor sets currentJobName, which lets verifyJobNameUniqueness accept a name
     * equal to the job's current name.
     */
    public JobNameVerifier(VerificationActivity ownerActivity, String name, List<IJob> allActiveJobList, String currentJobName){
        super( ownerActivity);
        this.name = name;
        this.allActiveJobList = allActiveJobList;
        this.currentJobName = currentJobName;
    }

    /**
     * The folder that holds the job logs, whose file system limits the name's length.
     */
    public void setLogDirectory(File logDirectory) {
        this.logDirectory = logDirectory;
    }

    @Override
    public VerificationStep computeInitialUpdate() {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("UvraJobNameVerifier");
        vstep.setIndex(getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey("UvraJobNameMessageKeyInProgress");
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        vstep.setTitleKey("UvraJobNameTitleKey");
        return vstep;
    }

    /**
     * Rejects null or empty names before running df. Any exception from the command or the parsing
     * becomes an ERROR with the generic error key instead of leaving onRun.
     */
    VerificationStatusAndMessageKey verifyJobNameLength() {
        try{
            if(name == null || name.isEmpty()) {
                log.error("The job name cannot be empty.");
                return new VerificationStatusAndMessageKey(VerificationStatus.ERROR, "UvraJobNameMessageKeyFailure_NameCannotBeEmpty");
            } else
            {
                return validateJobNameLength();
            }
        } catch (Exception e){
            log.error("Error occured while verifyJobNameLenght: ", e);
            return new VerificationStatusAndMessageKey(VerificationStatus.ERROR,
                    "UvraJobNameMessageKeyFailure_ErrorOccured");
        }
    }

    VerificationStatusAndMessageKey validateJobNameLength() throws Exception {

        // Created lazily, so an executor passed to the constructor is kept.
        if(executor == null) {
            executor = new DefaultCommandExecutorFactory().createCommandExecutor();
        }
        // df -T prints a header line, then one line per file system with the type in the second
        // column.
        List<String> command = Arrays.asList("df", "-T", logDirectory.getPath());
        int status = executor.exec(command, null);
        String commandSummary = "command 'df -T " + logDirectory + "' executed with status: " + status + " Output: "
                + (executor.getOutput() != null ? executor.getOutput().toString() : "") + " Error: "
                +  (executor.getError() != null ? executor.getError().toString() : "");
        log.info(commandSummary.replaceAll("\n", " "));

        // A non-zero exit status, or output with fewer than two lines, ends with the generic error
        // key and leaves fileSystemFormat unset.
        if(status != 0) {
            return new VerificationStatusAndMessageKey(VerificationStatus.ERROR, "UvraJobNameMessageKeyFailure_ErrorOccured");
        }

        List<String> outputList = executor.getOutput();
        if(outputList != null && outputList.size() > 1) {
            // Example: a data line "/dev/sda1 ext4 ..." splits on whitespace into output[1] =
            // ext4, which maps to a limit of 255.
            String[] output =  outputList.get(1).split("\\s+");
            if(!isValidJobNameLength(output[1])) {
                // Stored only on failure, so onRun can put the limit and type into the message
                // parameters.
                fileSystemFormat = output[1];
                return new VerificationStatusAndMessageKey(VerificationStatus.ERROR, "UvraJobNameMessageKeyFailure_NameLongThanAllowedCharacters");
            } else {
                return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS, "UvraJobNameMessageKeySuccess");
            }
        }

        return new VerificationStatusAndMessageKey(VerificationStatus.ERROR, "UvraJobNameMessageKeyFailure_ErrorOccured");
    }

    /**
     * A blank type applies no limit and passes. A type missing from the map fails outright, and a
     * known type fails when the trimmed name is longer than its limit. Example: a 230-character
     * name on reiserfs exceeds 226 and returns false, while on xfs it is within 255.
     */
    boolean isValidJobNameLength(String fileSystem) {

        if(fileSystem != null && fileSystem.trim().length() > 0) {
            Integer value = systemTypeNLengthMap.get(fileSystem.toLowerCase());
            if(value == null || value == 0) {
                log.error("Invalid file system " + fileSystem);
                return false;
            } if(value != null && value > 0 && name.trim().length() > value) {
                log.error("Invalid Jobname. Job name cannot be greator than " + value + " characters in '" + fileSystem + "' file system.");
                return false;
            }
        }
        return true;
    }

    /**
     * Passes as soon as one non-whitespace character is found, so a name made only of spaces or
     * tabs fails.
     */
    VerificationStatusAndMessageKey verifyJobNameHasNonWhitespace() {
        Pattern pattern = Pattern.compile("\\S+");
        Matcher matcher = pattern.matcher(name);
        if(matcher.find()) {
            return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
                                                            "UvraJobNameMessageKeySuccess");
        } else {
            log.error("The job name cannot be blank. It must contain at least one alphanumeric character.");
            return new VerificationStatusAndMessageKey(VerificationStatus.ERROR,
                                                            "UvraJobNameMessageKeyFailure_NameMustContainNonWhitespace");
        }
    }

    /**
     * Only ASCII letters and digits count, so a name made solely of punctuation or non-ASCII
     * letters fails. It reports the same message key as the whitespace check.
     */
    VerificationStatusAndMessageKey verifyJobNameHasAtleastOneAlphaNumericChar() {
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(name);
        if(matcher.find()) {
            return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
                    "UvraJobNameMessageKeySuccess");
        } else {
            log.error("The job name must contain at least one alphanumeric character.");
            return new VerificationStatusAndMessageKey(VerificationStatus.ERROR,
                    "UvraJobNameMessageKeyFailure_NameMustContainNonWhitespace");
        }
    }

    /**
     * The slash is the only character rejected.
     */
    VerificationStatusAndMessageKey verifyJobNameHasNoBadCharacters() {
        Pattern pattern = Pattern.compile("/");
        Matcher matcher = pattern.matcher(name);
        if(!matcher.find()) {
            return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
                    "UvraJobNameMessageKeySuccess");
        } else {
            log.error("Invalid Job Name. The job name containa \"/\" character.");
            return new VerificationStatusAndMessageKey(VerificationStatus.ERROR,
                    "UvraJobNameMessageKeyFailure_NameMustNotContainBadCharacters");
        }
    }

    /**
     * The shortcut compares with exact case, while findJobsByName ignores case. A name that
     * differs only in case from an active job's name is therefore reported as already in use.
     */
    VerificationStatusAndMessageKey verifyJobNameUniqueness() {

        // the name is unchanged from the current job's, so no uniqueness check is needed
        if(currentJobName != null && name.equals(currentJobName)) {
            return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
                                                          "UvraJobNameMessageKeySuccess");
        }
        IJob[] matchedJobs = findJobsByName(name);
        if (matchedJobs.length == 0) {
            return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
                                                          "UvraJobNameMessageKeySuccess");
        } else {
            log.error("Job name " + name + " is already in use.");
            return new VerificationStatusAndMessageKey(VerificationStatus.ERROR, "UvraJobNameMessageKeyFailure");
        }
    }

    @Override
    protected void onRun(VerificationStep vstep) throws Exception {

        ArrayOfstring messageFormatParameters = new ArrayOfstring();
        vstep.setProgress(25);
        getOwnerActivity().updateVerificationStep(vstep);
        // Each later check runs only while the status is not ERROR, so the first failing rule
        // supplies the final status and message key.
        VerificationStatusAndMessageKey testResult = verifyJobNameLength();
        if (testResult.getVerificationStatus() != VerificationStatus.ERROR) {
            testResult = verifyJobNameHasNonWhitespace();
        } else {
            // The message parameters are the limit and then the file system type, set only when
            // the length check failed.
            messageFormatParameters.getString().add(String.valueOf(systemTypeNLengthMap.get(fileSystemFormat)));
            messageFormatParameters.getString().add(fileSystemFormat);
            vstep.setMessageFormatParameters(messageFormatParameters);
        }
        if (testResult.getVerificationStatus() != VerificationStatus.ERROR) {
            testResult = verifyJobNameHasNoBadCharacters();
        }
        if (testResult.getVerificationStatus() != VerificationStatus.ERROR) {
            testResult = verifyJobNameHasAtleastOneAlphaNumericChar();
        }
        if (testResult.getVerificationStatus() != VerificationStatus.ERROR) {
            testResult = verifyJobNameUniqueness();
        }
        vstep.setStatus(testResult.getVerificationStatus());
        vstep.setMessageKey(testResult.getMessageKey());
        vstep.setProgress(100);
        getOwnerActivity().updateVerificationStep(vstep);
    }

    /**
     * Matches every active job whose name option equals the given name, ignoring case, and returns
     * them as an array; an empty array means the name is free.
     */
    private IJob[] findJobsByName(final String name) {
        Predicate<IJob> isMatchByJobName = new Predicate<IJob>() {
            @Override
            public boolean apply(IJob job) {
                return job.getInfo().getJobOptions().getName().equalsIgnoreCase(name);
            }
        };
        Iterable<IJob> matchedJobs = Iterables.filter(allActiveJobList, isMatchByJobName);
        return Iterables.toArray(matchedJobs, IJob.class);
    }
}
