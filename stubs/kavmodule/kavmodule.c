/*
 * Stand-in for the native antivirus engine "kavmodule" (libkavmodule.so), which AntivirService loads through JNA
 * from <home>/plugins. Only the functions AvModuleLibraryWrapperImpl and AntivirService call; the structures are laid
 * out as com.dorrinia.workspace.antivir.avmodule declares them (JNA boolean = int, Java long = int64_t).
 * Its only signature is the EICAR test string; there is no signature server, so an update check finds its signatures
 * current. Build: gcc -shared -fPIC -o <home>/plugins/libkavmodule.so stubs/kavmodule/kavmodule.c
 */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define AV_STRING_SIZE 1024
#define LOG_DEBUG 4
#define LOG_UPDATE 0x10

typedef struct { char name[AV_STRING_SIZE], option[AV_STRING_SIZE], value[AV_STRING_SIZE]; } COptionItem;
typedef struct { char pluginName[AV_STRING_SIZE], licenseValue[AV_STRING_SIZE]; } CLicenseFeature;

typedef struct {
    char ansiServerFileNameWithPath[AV_STRING_SIZE], ansiPluginsDirPath[AV_STRING_SIZE];
    char ansiInternalDBPath[AV_STRING_SIZE], ansiTmpDirPath[AV_STRING_SIZE];
    int proxyShortTimeout, proxyLongTimeout, proxyUpdateTimeout, updateInterval, maxThreads, restartWait;
    char proxyServer[AV_STRING_SIZE], proxyUser[AV_STRING_SIZE], proxyPass[AV_STRING_SIZE];
    int countOfAvirOptions;
    COptionItem *avirOptions;
    char licenseNumber[AV_STRING_SIZE];
    int64_t licenseExpiration;
    int countOfLicenseFeatures;
    CLicenseFeature *licenseFeatures;
    int numDomains;
    char productName[AV_STRING_SIZE], productVersion[AV_STRING_SIZE];
    int users;
    int debugLogEnabled;
} CIParams;

typedef struct {
    int64_t lastUpdateCheck;
    int internalAvRunning, externalAvRunning, internalAvUsed;
    char externalAvPlugin[AV_STRING_SIZE];
    int antivirusModuleStatus;
} CIOParams;

/* resultCode: the ordinals of CCheckResult.AvResult */
enum { AvCheckedFailed, AvCheckImpossible, AvNoVirus, AvVirusFound };

typedef struct {
    int resultCode, pluginNumber;
    char checkMsg[AV_STRING_SIZE];
    int reInitNeeded;
} CCheckResult;

typedef void (*log_callback)(int type, const char *msg);
typedef void (*crash_callback)(void);

static const char EICAR[] = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
static log_callback logger;
static crash_callback crasher;
static int running;
static char errTech[AV_STRING_SIZE], errDisp[AV_STRING_SIZE];

static void say(int type, const char *fmt, const char *arg) {
    char line[AV_STRING_SIZE];
    if (logger) {
        snprintf(line, sizeof line, fmt, arg);
        logger(type, line);
    }
}

void setLogCallback(log_callback callback) { logger = callback; }

void setCrashCallback(crash_callback callback) { crasher = callback; }

int initModule(CIParams *in, CIOParams *io) {
    running = io->internalAvUsed;
    io->internalAvRunning = running;
    io->externalAvRunning = 0;
    io->antivirusModuleStatus = 1;
    errTech[0] = errDisp[0] = 0;
    say(LOG_DEBUG, "kavmodule: internal antivirus %s", running ? "running" : "not used");
    return 1;
}

void closeModule(void) {
    running = 0;
    say(LOG_DEBUG, "kavmodule: %s", "closed");
}

void TestFile(const char *fileName, const char *origFileName, CCheckResult *result) {
    char buf[65536];
    size_t len = sizeof EICAR - 1, have = 0, n;
    FILE *f;

    result->pluginNumber = 0;
    result->reInitNeeded = 0;
    result->checkMsg[0] = 0;
    if (!running) {
        result->resultCode = AvCheckImpossible;
        snprintf(result->checkMsg, AV_STRING_SIZE, "Antivirus engine not running");
        return;
    }
    if (!(f = fopen(fileName, "rb"))) {
        result->resultCode = AvCheckedFailed;
        snprintf(errTech, sizeof errTech, "%s: %s", fileName, strerror(errno));
        snprintf(errDisp, sizeof errDisp, "%s could not be read", origFileName);
        snprintf(result->checkMsg, AV_STRING_SIZE, "%s", errTech);
        return;
    }
    result->resultCode = AvNoVirus;
    /* blocks overlap by len - 1 bytes, so a string across two reads is found */
    while ((n = fread(buf + have, 1, sizeof buf - have, f)) > 0) {
        have += n;
        for (size_t i = 0; i + len <= have; i++) {
            if (memcmp(buf + i, EICAR, len) == 0) {
                result->resultCode = AvVirusFound;
                snprintf(result->checkMsg, AV_STRING_SIZE, "EICAR-Test-File");
                fclose(f);
                say(LOG_DEBUG, "kavmodule: EICAR-Test-File in %s", origFileName);
                return;
            }
        }
        if (have >= len) {
            memmove(buf, buf + have - (len - 1), len - 1);
            have = len - 1;
        }
    }
    fclose(f);
}

int checkUpdate(CIParams *in, CIOParams *io, int updateNow) {
    char now[32];
    snprintf(now, sizeof now, "%lld", (long long) time(NULL));
    say(LOG_UPDATE, "%s", "S");
    for (int i = 0; i < in->countOfAvirOptions; i++) {
        if (strcmp(in->avirOptions[i].option, "UpdateServer") == 0) {
            say(LOG_UPDATE, "M Update server %s not contacted: built-in signatures", in->avirOptions[i].value);
        }
    }
    say(LOG_UPDATE, "T %s", now);
    say(LOG_UPDATE, "%s", "E");
    io->lastUpdateCheck = (int64_t) time(NULL);
    return 1;
}

void getPluginDescription(int index, char *description) {
    /* AntivirService reads "<name> (<database>/<engine version>)" */
    snprintf(description, AV_STRING_SIZE, "%s", index == 0 ? "kavmodule stand-in (EICAR/v. 1.0)" : "");
}

void getErrorMessages(char *tech, char *disp) {
    snprintf(tech, AV_STRING_SIZE, "%s", errTech);
    snprintf(disp, AV_STRING_SIZE, "%s", errDisp);
}
