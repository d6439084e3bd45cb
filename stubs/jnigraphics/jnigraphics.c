#include <android/bitmap.h>
