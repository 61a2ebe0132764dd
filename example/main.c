/* The example program: its link info file places main and blink in FLASH. */
#include <stdint.h>

static volatile uint32_t counter;

/* Toggles the LED. */
void blink(void)
{
	counter++;
}

int main(void)
{
	for (;;) {
		blink();
	}
}
