/*
 * Stand-in for the maker's native decoder library libdorlaro, which this repository does not hold.
 * It keeps the contract that multicodeapp.DecodeDorlaRo's caller relies on and hands the reading of
 * the symbol to Debian's zbar (QR codes and the bar codes zbar knows):
 *   data holds RGB_565 pixels (little-endian 16-bit words), width pixels wide, and a negative height
 *   of -2 x rows marks that format; on success the zero-terminated text is written back into data
 *   from index 0 and the number of symbols found is returned; 0 or less means no symbol;
 *   data == NULL releases the scanner. pathToAppFiles is not used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>

static zbar_image_scanner_t *scanner;

JNIEXPORT jint JNICALL Java_com_dorlaro_multicode_multicodeapp_DecodeDorlaRo(
        JNIEnv *env, jobject self, jbyteArray data, jint width, jint height, jstring pathToAppFiles)
{
    if (data == NULL) {
        if (scanner)
            zbar_image_scanner_destroy(scanner);
        scanner = NULL;
        return 0;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    long pixelCount = (long) width * (-height / 2);
    if (width <= 0 || height >= 0 || length < 1 || pixelCount * 2 > length)
        return 0;
    if (!scanner)
        scanner = zbar_image_scanner_create();

    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *gray = malloc(pixelCount);
    for (long i = 0; i < pixelCount; i++) {
        unsigned v = (unsigned char) pixels[2 * i] | (unsigned char) pixels[2 * i + 1] << 8;
        unsigned r = (v >> 11) * 255 / 31, g = ((v >> 5) & 63) * 255 / 63, b = (v & 31) * 255 / 31;
        gray[i] = (r * 77 + g * 150 + b * 29) >> 8;
    }
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, width, -height / 2);
    zbar_image_set_data(image, gray, pixelCount, zbar_image_free_data);

    int found = zbar_scan_image(scanner, image);
    const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
    if (found > 0 && symbol) {
        unsigned n = zbar_symbol_get_data_length(symbol);
        if (n > (unsigned) length - 1)
            n = length - 1;
        memcpy(pixels, zbar_symbol_get_data(symbol), n);
        pixels[n] = 0;
    }
    zbar_image_destroy(image);
    (*env)->ReleaseByteArrayElements(env, data, pixels, 0);
    return found;
}
