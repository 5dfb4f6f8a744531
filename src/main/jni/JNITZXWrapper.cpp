/*
 * JNITZXWRAPPER: the native side of com.dortatix.tzx.wrapper.TZXWrapper. Each request runs on its
 * own worker thread and answers through the wrapper's on*Event callbacks.
 */
#include <jni.h>
#include <sys/stat.h>
#include <unistd.h>

#include <atomic>
#include <cstdarg>
#include <cstdio>
#include <functional>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

#include "TZXConvert.h"
#include "TZXNetwork.h"

namespace
{

const char *K_TZX_LIB_VERSION = "1.0.0";

// Command identifiers passed to onErrorEvent
const int K_TZX_COMMAND_TITLES = 1;
const int K_TZX_COMMAND_TITLE_DATA = 2;
const int K_TZX_COMMAND_FILE_DATA = 3;

JavaVM *g_pJavaVM = nullptr;
std::mutex g_Mutex;
jobject g_Wrapper = nullptr;

// Classes cached on the loading thread: a worker thread's FindClass sees only the system loader
jclass g_TitleInfosClass = nullptr;
jclass g_TitleInfoClass = nullptr;
jclass g_TitleDataClass = nullptr;
jclass g_TitleDownloadClass = nullptr;

std::atomic<int> g_nRequestTimeout(60);
std::atomic<bool> g_isDeleteAfterConvert(true);
std::atomic<bool> g_isInfoSeekApi(false);

jstring toJString(JNIEnv *env, const std::string &szText)
{
    std::vector<jchar> chars;

    // UTF-8 to UTF-16; NewStringUTF takes only modified UTF-8
    for (size_t nPos = 0; nPos < szText.size();)
    {
        unsigned char c = szText[nPos];
        unsigned nCode = c;
        int nMore = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;

        nCode = nMore ? (c & (0x3F >> nMore)) : c;
        for (nPos++; nMore > 0 && nPos < szText.size(); nMore--, nPos++)
        {
            nCode = (nCode << 6) | (szText[nPos] & 0x3F);
        }
        if (nCode >= 0x10000)
        {
            chars.push_back((jchar)(0xD800 + ((nCode - 0x10000) >> 10)));
            chars.push_back((jchar)(0xDC00 + ((nCode - 0x10000) & 0x3FF)));
        }
        else
        {
            chars.push_back((jchar)nCode);
        }
    }
    return env->NewString(chars.data(), (jsize)chars.size());
}

std::string fromJString(JNIEnv *env, jstring szText)
{
    std::string szRes;

    if (szText != nullptr)
    {
        const char *szChars = env->GetStringUTFChars(szText, nullptr);

        szRes = szChars;
        env->ReleaseStringUTFChars(szText, szChars);
    }
    return szRes;
}

void setString(JNIEnv *env, jobject object, const char *szField, const std::string &szValue)
{
    jclass objectClass = env->GetObjectClass(object);
    jstring szJava = toJString(env, szValue);

    env->SetObjectField(object, env->GetFieldID(objectClass, szField, "Ljava/lang/String;"), szJava);
    env->DeleteLocalRef(szJava);
    env->DeleteLocalRef(objectClass);
}

jobject newObject(JNIEnv *env, jclass objectClass)
{
    return env->NewObject(objectClass, env->GetMethodID(objectClass, "<init>", "()V"));
}

// Calls the wrapper's private callback szName with the given signature
void callWrapper(JNIEnv *env, jobject wrapper, const char *szName, const char *szSignature, ...)
{
    va_list args;
    jclass wrapperClass = env->GetObjectClass(wrapper);
    jmethodID method = env->GetMethodID(wrapperClass, szName, szSignature);

    env->DeleteLocalRef(wrapperClass);
    va_start(args, szSignature);
    env->CallVoidMethodV(wrapper, method, args);
    va_end(args);
    if (env->ExceptionCheck())
    {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

void onError(JNIEnv *env, jobject wrapper, int nCommandID, int nMessageID)
{
    callWrapper(env, wrapper, "onErrorEvent", "(II)V", (jint)nCommandID, (jint)nMessageID);
}

// Starts fnWork on a worker thread attached to the JVM; false when no module is loaded
bool startRequest(std::function<void(JNIEnv *, jobject)> fnWork)
{
    JNIEnv *env = nullptr;
    jobject wrapper = nullptr;
    std::lock_guard<std::mutex> lock(g_Mutex);

    if (g_Wrapper == nullptr || g_pJavaVM->GetEnv((void **)&env, JNI_VERSION_1_6) != JNI_OK)
    {
        return false;
    }
    wrapper = env->NewGlobalRef(g_Wrapper);
    std::thread([fnWork, wrapper]()
    {
        JNIEnv *threadEnv = nullptr;

        if (g_pJavaVM->AttachCurrentThread((void **)&threadEnv, nullptr) == JNI_OK)
        {
            fnWork(threadEnv, wrapper);
            threadEnv->DeleteGlobalRef(wrapper);
            g_pJavaVM->DetachCurrentThread();
        }
    }).detach();
    return true;
}

jobject makeTitleInfos(JNIEnv *env, const TZXTitleInfos &infos)
{
    jobject result = newObject(env, g_TitleInfosClass);
    jobjectArray titles = env->NewObjectArray((jsize)infos.titles.size(), g_TitleInfoClass, nullptr);

    env->SetIntField(result, env->GetFieldID(g_TitleInfosClass, "nReturned", "I"), infos.nReturned);
    env->SetIntField(result, env->GetFieldID(g_TitleInfosClass, "nResults", "I"), infos.nResults);
    env->SetIntField(result, env->GetFieldID(g_TitleInfosClass, "nPages", "I"), infos.nPages);
    for (size_t nIndex = 0; nIndex < infos.titles.size(); nIndex++)
    {
        const TZXTitleInfo &info = infos.titles[nIndex];
        jobject title = newObject(env, g_TitleInfoClass);

        setString(env, title, "szInlayURL", info.szInlayURL);
        setString(env, title, "szLanguage", info.szLanguage);
        setString(env, title, "szName", info.szName);
        setString(env, title, "szPublisher", info.szPublisher);
        setString(env, title, "szID", info.szID);
        setString(env, title, "szPictureURL", info.szPictureURL);
        setString(env, title, "szRating", info.szRating);
        setString(env, title, "szType", info.szType);
        setString(env, title, "szYear", info.szYear);
        if (!info.imageByte.empty())
        {
            jbyteArray image = env->NewByteArray((jsize)info.imageByte.size());

            env->SetByteArrayRegion(image, 0, (jsize)info.imageByte.size(), (const jbyte *)info.imageByte.data());
            env->SetObjectField(title, env->GetFieldID(g_TitleInfoClass, "imageByte", "[B"), image);
            env->DeleteLocalRef(image);
        }
        env->SetObjectArrayElement(titles, (jsize)nIndex, title);
        env->DeleteLocalRef(title);
    }
    env->SetObjectField(result, env->GetFieldID(g_TitleInfosClass, "titles", "[Lcom/dortatix/tzx/data/TitleInfo;"), titles);
    return result;
}

jobject makeTitleData(JNIEnv *env, const TZXTitleData &data)
{
    jobject result = newObject(env, g_TitleDataClass);
    jobjectArray downloads = env->NewObjectArray((jsize)data.downloads.size(), g_TitleDownloadClass, nullptr);

    setString(env, result, "szAuthor", data.szAuthor);
    setString(env, result, "szAvailability", data.szAvailability);
    setString(env, result, "szMachineType", data.szMachineType);
    for (size_t nIndex = 0; nIndex < data.downloads.size(); nIndex++)
    {
        const TZXTitleDownload &info = data.downloads[nIndex];
        jobject download = newObject(env, g_TitleDownloadClass);

        setString(env, download, "szYear", info.szYear);
        setString(env, download, "szProtectionScheme", info.szProtectionScheme);
        setString(env, download, "szOrigin", info.szOrigin);
        setString(env, download, "szType", info.szType);
        setString(env, download, "szSize", info.szSize);
        setString(env, download, "szLink", info.szLink);
        env->SetObjectArrayElement(downloads, (jsize)nIndex, download);
        env->DeleteLocalRef(download);
    }
    env->SetObjectField(result, env->GetFieldID(g_TitleDataClass, "downloads", "[Lcom/dortatix/tzx/data/TitleDownload;"), downloads);
    return result;
}

std::string joinPath(const std::string &szDir, const std::string &szName)
{
    return (szDir.empty() || szDir.back() == '/') ? szDir + szName : szDir + "/" + szName;
}

void makeDirs(const std::string &szDir)
{
    for (size_t nPos = 1; nPos != std::string::npos; nPos = szDir.find('/', nPos + 1))
    {
        mkdir(szDir.substr(0, nPos).c_str(), 0755);
    }
    mkdir(szDir.c_str(), 0755);
}

jclass globalClass(JNIEnv *env, const char *szName)
{
    jclass localClass = env->FindClass(szName);
    jclass globalRef = (jclass)env->NewGlobalRef(localClass);

    env->DeleteLocalRef(localClass);
    return globalRef;
}

} // namespace

extern "C"
{

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *pVM, void *)
{
    g_pJavaVM = pVM;
    return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNILoadModule(JNIEnv *env, jobject, jobject wrapper)
{
    std::lock_guard<std::mutex> lock(g_Mutex);

    if (g_TitleInfosClass == nullptr)
    {
        g_TitleInfosClass = globalClass(env, "com/dortatix/tzx/data/TitleInfos");
        g_TitleInfoClass = globalClass(env, "com/dortatix/tzx/data/TitleInfo");
        g_TitleDataClass = globalClass(env, "com/dortatix/tzx/data/TitleData");
        g_TitleDownloadClass = globalClass(env, "com/dortatix/tzx/data/TitleDownload");
    }
    if (g_Wrapper != nullptr)
    {
        env->DeleteGlobalRef(g_Wrapper);
    }
    g_Wrapper = env->NewGlobalRef(wrapper);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNIGetVersion(JNIEnv *env, jobject)
{
    return env->NewStringUTF(K_TZX_LIB_VERSION);
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNISetConfiguration(JNIEnv *, jobject,
    jint nRequestTimeout, jboolean isDeleteAfterConvert, jboolean isInfoSeekApi)
{
    g_nRequestTimeout = nRequestTimeout;
    g_isDeleteAfterConvert = isDeleteAfterConvert;
    g_isInfoSeekApi = isInfoSeekApi;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNIReleaseTZX(JNIEnv *env, jobject)
{
    std::lock_guard<std::mutex> lock(g_Mutex);

    if (g_Wrapper == nullptr)
    {
        return JNI_FALSE;
    }
    env->DeleteGlobalRef(g_Wrapper);
    g_Wrapper = nullptr;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNIGetTitleInfos(JNIEnv *env, jobject,
    jstring szTitleName, jint nMessageID)
{
    std::string szTitle = fromJString(env, szTitleName);
    int nTimeout = g_nRequestTimeout;
    bool isApi = g_isInfoSeekApi;

    return startRequest([=](JNIEnv *threadEnv, jobject wrapper)
    {
        TZXTitleInfos infos;

        if (!searchTitles(szTitle, nTimeout, isApi, infos))
        {
            onError(threadEnv, wrapper, K_TZX_COMMAND_TITLES, nMessageID);
            return;
        }
        callWrapper(threadEnv, wrapper, "onTitlesEvent", "(ZILcom/dortatix/tzx/data/TitleInfos;)V", JNI_TRUE,
            (jint)nMessageID, makeTitleInfos(threadEnv, infos));
    });
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNIGetTitleData(JNIEnv *env, jobject,
    jstring szName, jstring szTitleID, jint nMessageID)
{
    std::string szTitleName = fromJString(env, szName);
    std::string szID = fromJString(env, szTitleID);
    int nTimeout = g_nRequestTimeout;
    bool isApi = g_isInfoSeekApi;

    return startRequest([=](JNIEnv *threadEnv, jobject wrapper)
    {
        TZXTitleData data;

        if (!fetchTitleData(szTitleName, szID, nTimeout, isApi, data))
        {
            onError(threadEnv, wrapper, K_TZX_COMMAND_TITLE_DATA, nMessageID);
            return;
        }
        callWrapper(threadEnv, wrapper, "onTitleDataEvent", "(ZILcom/dortatix/tzx/data/TitleData;)V", JNI_TRUE,
            (jint)nMessageID, makeTitleData(threadEnv, data));
    });
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNIGetFileData(JNIEnv *env, jobject,
    jstring szUrl, jstring szOutputDir, jint nMessageID)
{
    std::string szLink = fromJString(env, szUrl);
    std::string szDir = fromJString(env, szOutputDir);
    int nTimeout = g_nRequestTimeout;

    return startRequest([=](JNIEnv *threadEnv, jobject wrapper)
    {
        std::string szPath = szLink.substr(0, szLink.find_first_of("?#"));
        std::string szFileName = joinPath(szDir, szPath.substr(szPath.rfind('/') + 1));
        std::vector<char> body;
        FILE *pFile = nullptr;
        bool isRes = !szPath.empty() && szPath.back() != '/' && httpGet(szLink, nTimeout, body);

        if (isRes)
        {
            makeDirs(szDir);
            pFile = fopen(szFileName.c_str(), "wb");
            isRes = pFile != nullptr && fwrite(body.data(), 1, body.size(), pFile) == body.size();
            isRes = (pFile != nullptr && fclose(pFile) == 0) && isRes;
        }
        if (!isRes)
        {
            onError(threadEnv, wrapper, K_TZX_COMMAND_FILE_DATA, nMessageID);
            return;
        }
        jstring szJavaName = toJString(threadEnv, szFileName);

        callWrapper(threadEnv, wrapper, "onFileDownloadedEvent", "(ZLjava/lang/String;I)V", JNI_TRUE, szJavaName,
            (jint)nMessageID);
    });
}

JNIEXPORT jboolean JNICALL Java_com_dortatix_tzx_wrapper_TZXWrapper_JNIConvertFile(JNIEnv *env, jobject,
    jstring szInputFileFullName, jstring szOutputDir, jstring szOutputFileName, jint, jint, jint, jint nMessageID)
{
    std::string szInput = fromJString(env, szInputFileFullName);
    std::string szDir = fromJString(env, szOutputDir);
    std::string szName = fromJString(env, szOutputFileName);
    bool isDelete = g_isDeleteAfterConvert;

    // Only WAV of the whole tape is made, the one form the app asks for
    return startRequest([=](JNIEnv *threadEnv, jobject wrapper)
    {
        std::string szBase = szInput.substr(szInput.rfind('/') + 1);
        std::string szOutput = joinPath(szDir, szName.empty() ? szBase.substr(0, szBase.rfind('.')) + ".wav" : szName);
        bool isRes = convertTZXToWav(szInput, szOutput);

        if (isRes && isDelete)
        {
            unlink(szInput.c_str());
        }
        jstring szJavaName = toJString(threadEnv, isRes ? szOutput : "");

        callWrapper(threadEnv, wrapper, "onFileConvertedEvent", "(ZLjava/lang/String;I)V", (jboolean)isRes, szJavaName,
            (jint)nMessageID);
    });
}

}
