package coldfusion.scheduling;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The job of a scheduled task: requests the task's URL (with its port, credentials, proxy and
 * request timeout) and, when the task publishes, saves the output to its path and file, its relative
 * links made absolute when the task resolves URLs. A failed run is tried again retrycount times.
 */
public class CronJob implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        ScheduleTagData task = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");
        // A blank retrycount means no retries; a non-numeric one throws NumberFormatException
        // before any run.
        int retries = CronUtil.stringNullCheck(task.getRetrycount()) ? 0 : Integer.parseInt(task.getRetrycount().trim());
        // A task gets retries + 1 runs in all, one after another with no pause: retrycount 2
        // allows up to 3 runs.
        for (int attempt = 0;; attempt++) {
            try {
                run(task);
                return;
            } catch (JobExecutionException e) {
                if (attempt >= retries) {
                    throw e;
                }
                // Only failures that will be retried are logged here; the last one goes to Quartz,
                // and CronListener logs it.
                CFLogs.SCHEDULER_LOG.warn(e.getMessage() + ": retrying");
            }
        }
    }

    private static void run(ScheduleTagData task) throws JobExecutionException {
        try {
            URL url = new URL(task.getUrl());
            if (!CronUtil.stringNullCheck(task.getPort()) && url.getPort() == -1) {
                // getFile keeps the path and query; any fragment is dropped.
                url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(task.getPort().trim()), url.getFile());
            }
            Proxy proxy = Proxy.NO_PROXY;
            if (!CronUtil.stringNullCheck(task.getProxyserver())) {
                // A proxy without a port uses port 80.
                int proxyPort = CronUtil.stringNullCheck(task.getProxyport()) ? 80 : Integer.parseInt(task.getProxyport().trim());
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(task.getProxyserver(), proxyPort));
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
            c.setRequestProperty("User-Agent", "CFSCHEDULE");
            if (!CronUtil.stringNullCheck(task.getReqtimeout())) {
                // requesttimeout is in seconds; only the read timeout is set, and a value of 0
                // means no read timeout.
                c.setReadTimeout(Integer.parseInt(task.getReqtimeout().trim()) * 1000);
            }
            if (!CronUtil.stringNullCheck(task.getUsername())) {
                c.setRequestProperty("Authorization", basic(task.getUsername(), task.getPassword(), task.isEncrypted(), task));
            }
            if (!CronUtil.stringNullCheck(task.getProxyuser())) {
                c.setRequestProperty("Proxy-Authorization", basic(task.getProxyuser(), task.getProxypassword(), task.isProxypasswordencrypted(), task));
            }
            int status = c.getResponseCode();
            byte[] body;
            // For status 400 and above the body comes from the error stream, which may be null;
            // null gives an empty body.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
            // An HTTP error fails the run, so it counts toward the retries.
            if (status >= 400) {
                throw new JobExecutionException("[" + task.getTask() + "] " + url + " answered " + status);
            }
            if (task.isPublish()) {
                // With a blank path, the file name alone is used, so a relative one resolves
                // against the JVM's working directory.
                File out = CronUtil.stringNullCheck(task.getPath()) ? new File(task.getFile()) : new File(task.getPath(), task.getFile());
                // The run still counts as successful when the output is skipped.
                if (out.exists() && !task.getOverwrite()) {
                    CFLogs.SCHEDULER_LOG.warn("[" + task.getTask() + "] " + out + " exists and overwrite is off: the output is not saved");
                } else {
                    // Latin-1 keeps every byte, so the page's own encoding comes through unchanged.
                    String page = new String(body, StandardCharsets.ISO_8859_1);
                    // Links are resolved against the URL that was requested, including the task's
                    // port.
                    page = task.isResolveUrl() ? new ResolvePage().resolve(page, url.toString()) : page;
                    Files.write(out.toPath(), page.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } catch (JobExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new JobExecutionException("[" + task.getTask() + "] " + e, e);
        }
    }

    /** A Basic authorization header; a stored password is decrypted with the task's seed, else the server's. */
    private static String basic(String user, String password, boolean encrypted, ScheduleTagData task) {
        if (password != null && encrypted) {
            // A task's own seed takes precedence over the server's seed.
            String seed = task.getSeed() != null ? task.getSeed() : PasswordUtils.getInstance().getSeedValue();
            password = PasswordUtils.decryptPassword(password, seed);
        }
        // A null password sends "user:"; the pair is encoded as UTF-8 before Base64.
        String pair = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
