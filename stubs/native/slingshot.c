/*
 * Stand-in for the app's native RAW library "libslingshot.so" (not available), which
 * ImageProcessing.RawImageEngine loads with System.loadLibrary("slingshot") and calls through
 * `static native void utilsrawdec(byte[] args)`. SidecarFile loads the same library but declares
 * no native method.
 *
 * It decodes nothing itself: it runs Debian's dcraw and pnmtojpeg (packages dcraw, netpbm) for the
 * NUL-separated command line it is handed, and leaves their output where RawImageEngine reads it.
 * Debian's programs take no output-path argument, so the output goes through standard output:
 *
 *   dcraw -w [-h] RAW OUT             ->  dcraw -c -w [-h] RAW          > OUT.ppm
 *   dcraw -i -v [-h] RAW OUT          ->  dcraw -c -i -v [-h] RAW       > OUT.id
 *   dcraw -e RAW OUT                  ->  dcraw -c -e RAW               > OUT.thumb.jpg (starts FF D8)
 *                                                                          or OUT.thumb.ppm
 *   pnmtojpeg PPM -quality=Q -outfile=F -> pnmtojpeg PPM -quality=Q      > F
 *
 * An output is kept only if the program exits 0 and wrote something; otherwise it is removed, so
 * a failure reads as "no file" on the Java side. The programs run with posix_spawnp, standard
 * output to the file and standard input from /dev/null, so the JVM's own output stays clean.
 */
#include <jni.h>

#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

#define MAX_ARGS 64

/* Runs argv with standard output into outPath; keeps outPath only on exit 0 with content. */
static int run_to_file(char *const argv[], const char *outPath)
{
    posix_spawn_file_actions_t actions;
    pid_t pid;
    int status = 0;
    int ok = 0;
    struct stat st;

    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, outPath, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0) {
        while (waitpid(pid, &status, 0) < 0) {
            /* retry when interrupted */
        }
        ok = WIFEXITED(status) && WEXITSTATUS(status) == 0
             && stat(outPath, &st) == 0 && st.st_size > 0;
    }
    posix_spawn_file_actions_destroy(&actions);
    if (!ok) {
        unlink(outPath);
    }
    return ok;
}

static char *join(const char *a, const char *b)
{
    char *s = malloc(strlen(a) + strlen(b) + 1);
    strcpy(s, a);
    strcat(s, b);
    return s;
}

/* dcraw OPTIONS... RAW OUT */
static void run_dcraw(int argc, char **argv)
{
    char *args[MAX_ARGS + 2];
    int n = 0;
    int identify = 0, extract = 0;
    char *raw, *out, *outFile;
    int i;

    if (argc < 3) {
        return;
    }
    raw = argv[argc - 2];
    out = argv[argc - 1];
    args[n++] = "dcraw";
    args[n++] = "-c";
    for (i = 1; i < argc - 2; i++) {
        if (strcmp(argv[i], "-i") == 0) identify = 1;
        if (strcmp(argv[i], "-e") == 0) extract = 1;
        args[n++] = argv[i];
    }
    args[n++] = raw;
    args[n] = NULL;

    if (identify) {
        outFile = join(out, ".id");
        run_to_file(args, outFile);
    } else if (extract) {
        /* the thumbnail's format shows only in its first bytes */
        outFile = join(out, ".thumb.tmp");
        if (run_to_file(args, outFile)) {
            unsigned char magic[2] = {0, 0};
            FILE *f = fopen(outFile, "rb");
            char *target;
            if (f != NULL) {
                if (fread(magic, 1, 2, f) != 2) {
                    magic[0] = 0;
                }
                fclose(f);
            }
            target = join(out, (magic[0] == 0xFF && magic[1] == 0xD8) ? ".thumb.jpg" : ".thumb.ppm");
            if (rename(outFile, target) != 0) {
                unlink(outFile);
            }
            free(target);
        }
    } else {
        outFile = join(out, ".ppm");
        run_to_file(args, outFile);
    }
    free(outFile);
}

/* pnmtojpeg PPM [-option=value...] -outfile=F */
static void run_pnmtojpeg(int argc, char **argv)
{
    char *args[MAX_ARGS + 1];
    const char *outFile = NULL;
    int n = 0;
    int i;

    for (i = 0; i < argc; i++) {
        if (strncmp(argv[i], "-outfile=", 9) == 0) {
            outFile = argv[i] + 9;
        } else {
            args[n++] = argv[i];
        }
    }
    args[n] = NULL;
    if (outFile != NULL && *outFile != '\0') {
        run_to_file(args, outFile);
    }
}

JNIEXPORT void JNICALL
Java_com_ZaltaZa_slingShotPortfolio_ImageProcessing_RawImageEngine_utilsrawdec(JNIEnv *env, jclass cls,
                                                                               jbyteArray command)
{
    jsize len;
    char *buf;
    char *argv[MAX_ARGS + 1];
    int argc = 0;
    jsize i, start = 0;

    (void) cls;
    if (command == NULL) {
        return;
    }
    len = (*env)->GetArrayLength(env, command);
    buf = malloc((size_t) len + 1);
    (*env)->GetByteArrayRegion(env, command, 0, len, (jbyte *) buf);
    buf[len] = '\0';

    /* every part ends with a zero byte */
    for (i = 0; i < len && argc < MAX_ARGS; i++) {
        if (buf[i] == '\0') {
            argv[argc++] = buf + start;
            start = i + 1;
        }
    }
    argv[argc] = NULL;

    if (argc > 0) {
        if (strcmp(argv[0], "dcraw") == 0) {
            run_dcraw(argc, argv);
        } else if (strcmp(argv[0], "pnmtojpeg") == 0) {
            run_pnmtojpeg(argc, argv);
        }
    }
    free(buf);
}
